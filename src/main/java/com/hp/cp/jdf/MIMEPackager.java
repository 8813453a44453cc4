/*
 * Builds one MIME multipart/related package from a JMF queue-submission message, a JDF ticket and
 * the asset files the ticket refers to, and writes it to a file. The constructor parses both XML
 * documents and prepares an empty message whose body is the shared multipart. createMIMEPackage
 * then adds the assets, the ticket and the JMF, in that order, because each step rewrites URLs in
 * a document that a later step serializes. Each part gets a Content-ID built from the current time
 * and the part count, and the references in the documents are switched to matching cid: URLs.
 */
package com.hp.cp.jdf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class MIMEPackager {  
  
  public static final String JDF_MIME_TYPE="application/vnd.cip4-jdf+xml";
  public static final String JMF_MIME_TYPE="application/vnd.cip4-jmf+xml";
  
  /**
   * Command-line flags are compared case-insensitively, so "-JMF" is accepted as well.
   */
  private static String JMFFileFlag="-jmf";
  private static String JDFFileFlag="-jdf";
  private static String AssetDirFlag="-assetdir";
  private static String OutputFileFlag="-out";
  
  private String JMFFilePath=null;
  private String JDFTicketFilePath=null;
  private String assetFileDirPath=null;  
  private Document ticketDoc=null;
  private Document JMFDoc=null;
  private Multipart packageMultipart=null;
  /**
   * Kept when the caller passes a null output path, as main does when -out is omitted.
   */
  private String outputFilePath="package.mjm";
  private MimeMessage message=null;
    
  public MIMEPackager(String JMFFilePath, String JDFTicketFilePath, String assetFileDirPath, String outputFile)throws Exception  {
    SAXBuilder sfb=new SAXBuilder();
    // do not resolve external entities in the input documents
    sfb.setFeature("http://xml.org/sax/features/external-general-entities",false);
    sfb.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
    // The try-with-resources block closes the stream even when parsing throws.
    try(FileInputStream in=new FileInputStream(JDFTicketFilePath)) {
      ticketDoc = sfb.build(in);
    }
    try(FileInputStream in=new FileInputStream(JMFFilePath)) {
      JMFDoc = sfb.build(in);
    }
    this.JMFFilePath=JMFFilePath;
    this.JDFTicketFilePath=JDFTicketFilePath;
    this.assetFileDirPath=assetFileDirPath;
    if(outputFile!=null) outputFilePath=outputFile;
    // lets JavaMail encode non-ASCII file names of attachments
    System.setProperty("mail.mime.encodefilename","true");
    // The message holds this same multipart object, so parts added later appear in the message
    // without setting its content again.
    packageMultipart=new MimeMultipart("related");
    Session session=Session.getInstance(new Properties());
    message=new MimeMessage(session);
    message.setContent(packageMultipart);
  }
  
  public MIMEPackager(){}

  public static void main(String[] args){
    try {
      String JMFFilePath=null;
      String JDFTicketFilePath=null;
      String assetFileDirPath=null;
      String outputFilePath=null;
      // Each flag consumes the following argument as its value; a flag given twice keeps its last
      // value.
      for(int i=0;i<args.length;i++) {
        if(args[i].equalsIgnoreCase(JMFFileFlag)) {
          try {
            // When the flag is the last argument, ++i runs past the end, and the catch reports the
            // missing value and exits with status 0.
            JMFFilePath=args[++i];
          } catch(ArrayIndexOutOfBoundsException e){
            System.err.println("<SubmitQueueEntry_jmf_file> argument missing");
            displayUsage();
            System.exit(0);
          }
        } else if(args[i].equalsIgnoreCase(JDFFileFlag)) {
          try {
            JDFTicketFilePath=args[++i];
          } catch(ArrayIndexOutOfBoundsException e){
            System.err.println("<JDFTicket_file> argument missing");
            displayUsage();
            System.exit(0);
          }
        } else if(args[i].equalsIgnoreCase(AssetDirFlag)) {
          try {
            assetFileDirPath=args[++i];
          } catch(ArrayIndexOutOfBoundsException e){
            System.err.println("<JDFTicket_asset_dir> argument missing");
            displayUsage();
            System.exit(0);
          }
        } else if(args[i].equalsIgnoreCase(OutputFileFlag)) {
          try {
            outputFilePath=args[++i];
          } catch(ArrayIndexOutOfBoundsException e){
            System.err.println("<output_MIMEPackage_file> argument missing");
            displayUsage();
            System.exit(0);
          }
        } else {
          System.err.println("Unrecognized option: "+args[i]);
          displayUsage();
          System.exit(0); 
        }
      }
      // Only the first missing required option is reported before exiting.
      if(JMFFilePath==null) {
        System.err.println("Missing required option: "+JMFFileFlag+" <SubmitQueueEntry_jmf_file>");
        displayUsage();
        System.exit(0);
      } else if(JDFTicketFilePath==null) {
        System.err.println("Missing required option: "+JDFFileFlag+" <JDFTicket_file>");
        displayUsage();
        System.exit(0);
      } else if(assetFileDirPath==null) {
        System.err.println("Missing required option: "+AssetDirFlag+" <JDFTicket_asset_dir>");
        displayUsage();
        System.exit(0);
      }
      MIMEPackager packager=new MIMEPackager(JMFFilePath,JDFTicketFilePath,assetFileDirPath,outputFilePath);
      packager.createMIMEPackage();
    } catch (Exception e){
        e.printStackTrace();
    }
  }
  
  /**
   * addAssets must run before addJDF because it rewrites FileSpec URLs in the ticket that addJDF
   * serializes. addJDF must run before addJMF because it sets the ticket reference inside the JMF
   * that addJMF serializes.
   */
  public void createMIMEPackage()throws JDOMException,IOException,MessagingException,URISyntaxException {
    addAssets();
    addJDF();
    addJMF();
    // update Content-Type of message to include full MIME multipart boundary
    message.saveChanges();
    // saveChanges generates a Message-ID header, which is dropped here so it is not written to the
    // package.
    message.removeHeader("Message-ID");
    try(OutputStream os=new FileOutputStream(outputFilePath)) {
      message.writeTo(os);
    }
  }

  private static void displayUsage(){
    System.out.println("Usage: runPackager -options"+System.getProperty("line.separator"));
    System.out.println("where options include:");
    System.out.println("\t"+"-jmf <SubmitQueueEntry_jmf_file>");
    System.out.println("\t"+"-jdf <JDFTicket_file>");
    System.out.println("\t"+"-assetdir <JDFTicket_asset_dir>");
    System.out.println("\t"+"[-out <output_MIMEPackage_file>]");
  }
  
  private void addJMF() throws JDOMException,IOException,MessagingException {
    MimeBodyPart mbp=new MimeBodyPart();
    XMLOutputter xo=new XMLOutputter();
    ByteArrayOutputStream baos=new ByteArrayOutputStream();
    xo.output(JMFDoc,baos);
    ByteArrayDataSource bads=new ByteArrayDataSource(baos.toByteArray(),JMF_MIME_TYPE);
    mbp.setDataHandler(new DataHandler(bads));
    mbp.setFileName("SubmitQueueEntry.jmf");
    DateFormat df=new SimpleDateFormat("yyyyMMdd.HHmmss.SSS");
    // The number is the part count before insertion; with two assets and the ticket already added,
    // it is 3.
    mbp.setContentID("<"+df.format(new Date())+"."+packageMultipart.getCount()+"@packager.example>");
    mbp.setDisposition("attachment");
    // The ticket was also inserted at index 0, so the final part order is JMF, ticket, then the
    // assets.
    packageMultipart.addBodyPart(mbp,0);
    // The size is computed only after the part is in the multipart, because getContentSize saves
    // the whole message.
    mbp.setHeader("Content-Length",Integer.toString(getContentSize(mbp)));
  }
  
  private void addJDF() throws JDOMException,IOException,MessagingException {  
    MimeBodyPart mbp=new MimeBodyPart();
    XMLOutputter xo=new XMLOutputter();
    ByteArrayOutputStream baos=new ByteArrayOutputStream();
    xo.output(ticketDoc,baos);
    ByteArrayDataSource bads=new ByteArrayDataSource(baos.toByteArray(),JDF_MIME_TYPE);
    mbp.setDataHandler(new DataHandler(bads));
    // Keeps the text after the last platform separator; a path with no separator gives lastIndexOf
    // -1 and so the whole path.
    mbp.setFileName(JDFTicketFilePath.substring(JDFTicketFilePath.lastIndexOf(File.separator)+1));
    DateFormat df=new SimpleDateFormat("yyyyMMdd.HHmmss.SSS");
    String cid=df.format(new Date())+"."+packageMultipart.getCount()+"@packager.example";
    mbp.setContentID("<"+cid+">");
    mbp.setDisposition("attachment");
    packageMultipart.addBodyPart(mbp,0);
    // Only the first QueueSubmissionParams element is used; if the JMF has none, next() throws
    // NoSuchElementException.
    Element queueSubmissionParamsEl=(Element)JMFDoc.getDescendants(new ElementFilter("QueueSubmissionParams")).next();
    queueSubmissionParamsEl.setAttribute("URL","cid:"+cid);
    mbp.setHeader("Content-Length",Integer.toString(getContentSize(mbp)));
  }
  
  private void addAssets() throws IOException,MessagingException,URISyntaxException {
    // assetFileDirPath must name a directory, since list() returns null for any other path.
    File assetDirFile=new File(assetFileDirPath);
    String[] fileNames=assetDirFile.list();
    // Iteration follows document order, and the URL attributes are rewritten in place as the loop
    // goes.
    Iterator fileSpecIter=ticketDoc.getDescendants(new ElementFilter("FileSpec"));
    MimeBodyPart mbp=null;
    DateFormat df;
    String scheme;
    String ssp;
    while(fileSpecIter.hasNext()) {
      Element fileSpecEl=(Element)fileSpecIter.next();
      String URLString=fileSpecEl.getAttributeValue("URL");
      // A FileSpec without a URL names no asset and gets no part.
      if(URLString==null) continue;
      URI uri=new URI(URLString);
      scheme=uri.getScheme();
      System.out.println("scheme="+scheme);
      ssp=uri.getSchemeSpecificPart();
      System.out.println("ssp="+ssp);
      // urn references are left unchanged and get no part; a relative URL has no scheme.
      if("urn".equalsIgnoreCase(scheme)) {
        continue;
      } else {
        String fileName=ssp.substring(ssp.lastIndexOf("/")+1);
        Arrays.sort(fileNames);
        // binarySearch needs the sorted array; the match is exact and case-sensitive, and a
        // negative result means the directory has no such file.
        int index=Arrays.binarySearch(fileNames,fileName);
        if(index<0) 
          throw new FileNotFoundException("Asset file '"+fileName+"' not found in '"+assetFileDirPath+"'");
        String assetFilePath=assetDirFile.getAbsolutePath()+File.separator+fileNames[index];
        mbp=new MimeBodyPart();
        mbp.attachFile(assetFilePath);
        df=new SimpleDateFormat("yyyyMMdd.HHmmss.SSS");
        String cid=df.format(new Date())+"."+packageMultipart.getCount()+"@packager.example";
        mbp.setContentID("<"+cid+">");
        // The ticket now points at the attachment instead of the file, which is why the ticket is
        // serialized only after this loop.
        fileSpecEl.setAttribute("URL","cid:"+cid);
        mbp.setDisposition("attachment");
        // The part is labeled with the FileSpec's own MimeType attribute rather than a type
        // derived from the file.
        mbp.setHeader("Content-Type",fileSpecEl.getAttributeValue("MimeType"));
        // Appended at the end, so the assets keep the order of their FileSpec elements.
        packageMultipart.addBodyPart(mbp);
        mbp.setHeader("Content-Length",Integer.toString(getContentSize(mbp)));
      }
    }
  }
  
  /**
   * Returns the byte size of the part's body after transfer encoding, not the raw data size.
   * saveChanges also lets each part settle its Content-Transfer-Encoding, so getEncoding
   * afterwards reports the encoding the part will be written with; for base64 that is about 4/3 of
   * the raw size plus line breaks.
   */
  private int getContentSize(MimeBodyPart mbp)throws IOException,MessagingException {
    // must update top level Content-Type of message to include full Multipart boundary
    message.saveChanges();
    ByteArrayOutputStream baos=new ByteArrayOutputStream();
    OutputStream os=MimeUtility.encode(baos,mbp.getEncoding());
    mbp.getDataHandler().writeTo(os);
    os.flush();
    // The count covers only the encoded body, without the part's headers or the multipart
    // boundaries.
    return baos.size();
  }

}
