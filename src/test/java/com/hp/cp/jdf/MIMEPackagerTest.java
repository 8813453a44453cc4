/*
 * Tests a packager that bundles a JMF submit command, a JDF ticket and the ticket's asset files
 * into one multipart/related MIME file. Each test builds its inputs in a JUnit temporary folder.
 * writeInputs writes the JMF and a JDF holding one FileSpec per FILESPECS row, and optionally the
 * asset files. The first test runs main and parses the result with JavaMail and JDOM, checking
 * part order, Content-Length, unique Content-IDs and that URLs were rewritten to cid: references.
 * The other tests call the constructor directly to see exceptions reach the caller, and launch
 * main in a child JVM to check its stderr message, usage text and exit code.
 */
package com.hp.cp.jdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MIMEPackagerTest {

  @Rule
  public TemporaryFolder tmp=new TemporaryFolder();

  /**
   * Rows with a null file name get no asset, and their URL must come back unchanged. The null-URL
   * row yields a FileSpec with no URL attribute. The five rows that name files plus the JMF and
   * JDF give the 7 parts expected below. The my%20cover.pdf row expects the asset to be found
   * under its unescaped name.
   */
  private static final String[][] FILESPECS={
    // URL, MimeType, asset file name, asset content
    {"file:///a/b/x.pdf","application/pdf","x.pdf","%PDF-1.4 x\n"},
    {"http://h/d/y.jpg","image/jpeg","y.jpg","\u00ff\u00d8\u00ff\u00e0 jpeg"},
    {"urn:x-id:123","application/pdf",null,null},
    {"file:z.txt","text/plain","z.txt","hello\n"},
    {"file:///orig/my%20cover.pdf","application/pdf","my cover.pdf","%PDF-1.4 cover\n"},
    {"w.txt","text/plain","w.txt","relative\n"},
    {null,"text/plain",null,null},
  };

  private File write(String name,String content)throws IOException {
    File f=new File(tmp.getRoot(),name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(),content.getBytes(StandardCharsets.ISO_8859_1));
    return f;
  }

  /** Writes the JMF, a ticket with the FileSpecs and the asset files that the folder holds. */
  private void writeInputs(boolean withAssets)throws IOException {
    write("sqe.jmf","<JMF xmlns=\"http://www.CIP4.org/JDFSchema_1_1\"><Command Type=\"SubmitQueueEntry\">"
        +"<QueueSubmissionParams URL=\"file:///orig/job.jdf\"/></Command></JMF>");
    StringBuilder jdf=new StringBuilder("<JDF xmlns=\"http://www.CIP4.org/JDFSchema_1_1\"><ResourcePool>");
    for(String[] fs:FILESPECS) {
      // With a null URL the quote closes MimeType directly, giving <FileSpec
      // MimeType="text/plain"/>; otherwise it yields MimeType="..." URL="...".
      jdf.append("<FileSpec MimeType=\""+fs[1]+(fs[0]==null?"":"\" URL=\""+fs[0])+"\"/>");
      if(withAssets && fs[2]!=null) write("assets/"+fs[2],fs[3]);
    }
    write("job.jdf",jdf.append("</ResourcePool></JDF>").toString());
    // The folder exists even when withAssets is false, so only the files themselves are absent.
    new File(tmp.getRoot(),"assets").mkdirs();
  }

  private String path(String name) {
    return new File(tmp.getRoot(),name).getPath();
  }

  private static byte[] read(InputStream in)throws IOException {
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    byte[] buf=new byte[4096];
    // The loop ends when read returns 0 or -1.
    for(int n;(n=in.read(buf))>0;) out.write(buf,0,n);
    return out.toByteArray();
  }

  private static String cid(BodyPart part)throws Exception {
    String id=part.getHeader("Content-ID")[0];
    // Content-ID values are angle-bracketed, so <abc> becomes cid:abc, the form expected in the
    // rewritten URL attributes.
    return "cid:"+id.substring(1,id.length()-1);
  }

  @Test
  public void packagesJMFThenJDFThenAssetsThroughMain()throws Exception {
    writeInputs(true);
    MIMEPackager.main(new String[]{"-jmf",path("sqe.jmf"),"-JDF",path("job.jdf"),"-assetdir",path("assets"),"-out",path("job.mjm")});

    MimeMessage msg=new MimeMessage(Session.getInstance(new Properties()),new FileInputStream(path("job.mjm")));
    assertNull(msg.getHeader("Message-ID"));
    MimeMultipart mp=(MimeMultipart)msg.getContent();
    assertTrue(mp.getContentType().startsWith("multipart/related"));
    assertEquals(7,mp.getCount());
    HashSet<String> cids=new HashSet<String>();
    for(int i=0;i<mp.getCount();i++) {
      MimeBodyPart part=(MimeBodyPart)mp.getBodyPart(i);
      // The raw stream is the body before transfer decoding, so its length must equal the declared
      // Content-Length.
      assertEquals(read(part.getRawInputStream()).length,Integer.parseInt(part.getHeader("Content-Length")[0]));
      assertTrue("Content-IDs repeat",cids.add(cid(part)));
    }

    BodyPart jmfPart=mp.getBodyPart(0);
    BodyPart jdfPart=mp.getBodyPart(1);
    assertEquals("SubmitQueueEntry.jmf",jmfPart.getFileName());
    assertTrue(jmfPart.getContentType().startsWith(MIMEPackager.JMF_MIME_TYPE));
    assertEquals("job.jdf",jdfPart.getFileName());
    assertTrue(jdfPart.getContentType().startsWith(MIMEPackager.JDF_MIME_TYPE));
    Document jmf=new SAXBuilder().build(jmfPart.getInputStream());
    Element qsp=(Element)jmf.getDescendants(new ElementFilter("QueueSubmissionParams")).next();
    // The JMF must point at the JDF part by its cid rather than the original file URL.
    assertEquals(cid(jdfPart),qsp.getAttributeValue("URL"));

    Iterator fileSpecs=new SAXBuilder().build(jdfPart.getInputStream()).getDescendants(new ElementFilter("FileSpec"));
    // Assets start after the JMF (0) and JDF (1). partIndex advances only for rows with files, so
    // FileSpec order and asset part order must match.
    int partIndex=2;
    for(String[] fs:FILESPECS) {
      Element fileSpec=(Element)fileSpecs.next();
      if(fs[2]==null) {
        // For the null-URL row both sides are null, since the attribute is absent.
        assertEquals(fs[0],fileSpec.getAttributeValue("URL"));
        continue;
      }
      BodyPart asset=mp.getBodyPart(partIndex++);
      assertEquals(fs[1],asset.getContentType());
      assertEquals(fs[2],asset.getFileName());
      assertArrayEquals(fs[3].getBytes(StandardCharsets.ISO_8859_1),read(asset.getInputStream()));
      assertEquals(cid(asset),fileSpec.getAttributeValue("URL"));
    }
  }

  @Test
  public void errorsAreThrownToTheCaller()throws Exception {
    writeInputs(false);
    try {
      new MIMEPackager(path("sqe.jmf"),path("job.jdf"),path("assets"),path("job.mjm")).createMIMEPackage();
      fail("missing asset");
    } catch(FileNotFoundException e) {
      // x.pdf is the first FileSpec with a file, so its quoted name is expected in the message.
      assertTrue(e.getMessage(),e.getMessage().contains("'x.pdf'"));
    }
    try {
      // The failure is expected from the constructor itself, before createMIMEPackage, with a null
      // output path.
      new MIMEPackager(path("none.jmf"),path("job.jdf"),path("assets"),null);
      fail("missing JMF");
    } catch(FileNotFoundException e) {
    }
    // An unclosed root element makes the JDF unparseable.
    write("bad.jdf","<JDF>");
    try {
      new MIMEPackager(path("sqe.jmf"),path("bad.jdf"),path("assets"),null);
      fail("malformed JDF");
    } catch(JDOMException e) {
    }
  }

  @Test
  public void argumentMistakesPrintMessageAndUsage()throws Exception {
    // The first entry of each case is the expected stderr text; the rest are the arguments.
    String[][] cases={
      {"Missing required option: -jdf <JDFTicket_file>","-jmf","a.jmf","-assetdir","assets"},
      {"<JDFTicket_asset_dir> argument missing","-jmf","a.jmf","-assetdir"},
      {"Unrecognized option: -x","-x"},
    };
    for(String[] c:cases) {
      String[] cmd=new String[c.length+3];
      // A child process keeps main's output and exit code apart from the test JVM, running with
      // the same classpath.
      cmd[0]=new File(System.getProperty("java.home"),"bin/java").getPath();
      cmd[1]="-cp";
      cmd[2]=System.getProperty("java.class.path");
      cmd[3]=MIMEPackager.class.getName();
      System.arraycopy(c,1,cmd,4,c.length-1);
      File err=write("err.txt","");
      Process p=new ProcessBuilder(cmd).redirectError(err).start();
      // Stdout is read to its end before waitFor, while stderr goes to err.txt.
      String out=new String(read(p.getInputStream()));
      assertEquals(0,p.waitFor());
      assertEquals(c[0],new String(Files.readAllBytes(err.toPath())).trim());
      assertTrue(out,out.startsWith("Usage: runPackager -options") && out.contains("[-out <output_MIMEPackage_file>]"));
    }
  }
}
