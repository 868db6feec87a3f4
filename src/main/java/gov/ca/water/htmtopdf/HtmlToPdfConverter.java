/*
 * Converts an HTML document to PDF. Each execute overload reads the HTML from a file, stream or
 * URL and sets resourcePath as the base for relative references, then calls onExecute. onExecute
 * parses the HTML with JTidy into an XHTML DOM, reworks the body through fixChildren and its
 * helpers (nested list items, span-wrapped strong, page-break and noprint divs), and lays it out
 * with Flying Saucer's ITextRenderer into a caller stream or a PDF file. UserAgentCallback reads
 * resourcePath back to resolve image and link URIs and caches the loaded images. Failures are not
 * thrown: messages collect in errorMsg and execute returns false when any were recorded.
 */
package gov.ca.water.htmtopdf;

import com.itextpdf.text.Image;

import gov.ca.water.common.io.DataEntry;
import gov.ca.water.common.io.FileManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;
import org.xhtmlrenderer.layout.SharedContext;
import org.xhtmlrenderer.pdf.ITextFSImage;
import org.xhtmlrenderer.pdf.ITextOutputDevice;
import org.xhtmlrenderer.pdf.ITextRenderer;
import org.xhtmlrenderer.pdf.ITextUserAgent;
import org.xhtmlrenderer.resource.ImageResource;
import org.xhtmlrenderer.util.ImageUtil;

/**
 * One shared instance, reached through getInstance; output file, resource path and error text are
 * instance fields, so settings such as the PDF output file carry over from one call to the next
 * until changed.
 */
public class HtmlToPdfConverter implements Serializable {

    // <editor-fold defaultstate="collapsed" desc="Attributes">
    private static class HtmlToPdfHolder {
        /**
         * Built when the holder class is first loaded, which happens on the first getInstance
         * call; JVM class initialization creates it exactly once.
         */
        private static final HtmlToPdfConverter INSTANCE = new HtmlToPdfConverter();
    }

    public static HtmlToPdfConverter getInstance() {
        return HtmlToPdfHolder.INSTANCE;
    }

    protected static final Logger logger = Logger.getLogger(HtmlToPdfConverter.class.getName());
    /**
     * Set only by execute(String, String, OutputStream); the stream and URL overloads leave
     * whatever value an earlier file conversion stored. getOutputFileName uses it as the fallback
     * output name.
     */
    private transient String htmlFileName = null; //Saves the file name of the Html Input file (i.e. Contains no path info). Used to extract and  assign the Name of the PDF output file.
    /**
     * Base URL for relative references: each execute overload sets it, resolveURI falls back on
     * it, and onExecute passes it to the renderer as the document base.
     */
    private transient URL resourcePath = null; //specifies the Path for the resource documents
    /**
     * When null, getPdfOutputFile builds a path in the temp directory instead.
     */
    private File pdfOutputFile = null; // the output Pdf file;

    /**
     * Null means no error; setErrorMsg appends further messages instead of replacing the first.
     */
    private String errorMsg;

    /**
     * Null and false both mean off, because setCreateXhtmlFile stores null for false.
     */
    private Boolean createXhtmlFile = null; // set to true to also write the intermediate XHTML file
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Helper Classes">
    public static File getTestHtmlFile() throws IOException {
        // Loads the sample report from the classpath. Converting the resource URL through a URI
        // into a File only works when the resource is a plain file on disk; a URI of any other
        // scheme makes the File constructor throw IllegalArgumentException.
        URL fileUrl = HtmlToPdfConverter.class.getResource("/testfiles/actionplanreport.html");

        if (fileUrl == null) {
            throw new IOException("Unable to locate resource File[testhtml.html].");
        }
        else {
            return new File(URI.create(fileUrl.toString()));
        }
    }

    /**
     * Inner user agent that Flying Saucer calls to resolve URIs and load images; converter gives
     * it access to resourcePath.
     */
    protected class UserAgentCallback extends ITextUserAgent {

        private HtmlToPdfConverter converter; // points to the parent parser that this callback is associated with.

        public UserAgentCallback(HtmlToPdfConverter converter, ITextOutputDevice outputDevice) {
            super(outputDevice);
            this.converter = converter;
        }

        @Override
        public ImageResource getImageResource(String uri) {
            ImageResource result = null;

            try {
                String resolvedUri = null;
                if (((uri = DataEntry.cleanString(uri)) != null) && ImageUtil.isEmbeddedBase64Image(uri)) {
                    // Decodes when the key is absent or maps to null; otherwise the assignment
                    // inside the condition has already put the cached entry in result.
                    if (!_imageCache.containsKey(uri) || ((result = (ImageResource) _imageCache.get(uri)) == null)) {
                        BufferedImage buffimage = ImageUtil.loadEmbeddedBase64Image(uri);

                        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                            // Re-encodes the decoded BufferedImage as PNG bytes so that
                            // Image.getInstance gets a format it parses, whatever the embedded
                            // source format was.
                            ImageIO.write(buffimage, "PNG", baos);

                            Image image = Image.getInstance(readStream(new ByteArrayInputStream(baos.toByteArray())));
                            scaleToOutputResolution(image);
                            result = new ImageResource(uri, new ITextFSImage(image));
                            _imageCache.put(uri, result);
                        }
                    }
                }
                else if ((resolvedUri = resolveURI(uri)) != null) {
                    // Keyed by the resolved URI, so relative spellings that point at the same
                    // target share one cache entry.
                    if (_imageCache.containsKey(resolvedUri)) {
                        result = (ImageResource) _imageCache.get(resolvedUri);
                    }
                    else {
                        URL imgUrl = new URL(resolvedUri);

                        if (imgUrl == null) {
                            throw new Exception("Unable to resolve path to image file[" + resolvedUri + "].");
                        }

                        InputStream is = null;
                        // File URLs are opened directly through java.io.File; any other protocol
                        // goes through the inherited resolveAndOpenStream.
                        if (imgUrl.getProtocol().equalsIgnoreCase("file")) {
                            File imgFile = new File(imgUrl.toURI());
                            is = new FileInputStream(imgFile);
                        }
                        else {
                            is = resolveAndOpenStream(imgUrl.toString());
                        }

                        if (is == null) {
                            throw new Exception("Unable to open the InputSteam to read image[" + imgUrl.toString() + "].");
                        }

                        Image image = null;
                        // Closing in finally releases the stream even when Image.getInstance fails
                        // to parse the bytes.
                        try {
                            image = Image.getInstance(readStream(is));
                        }
                        finally {
                            is.close();
                        }

                        if (image == null) {
                            throw new Exception("Unable to read image[" + imgUrl.toString() + "] from input stream.");
                        }

                        scaleToOutputResolution(image);
                        result = new ImageResource(resolvedUri, new ITextFSImage(image));
                        _imageCache.put(resolvedUri, result);
                    }
                }

                // Reached when the URI is cleaned to null or resolveURI returns null; the throw
                // routes both cases to the placeholder below.
                if (result == null) {
                    throw new Exception("Unable to locate Image[" + uri + "] or initiate the "
                            + "imageResource.");
                }
            }
            catch (Exception exp) {
                // Image-less placeholder keyed by the original URI; it is not put in the cache, so
                // a later request for the same URI tries again.
                result = new ImageResource(uri, null);
                logger.log(Level.WARNING, "{0}.getImageResource Error:\n {1}",
                        new Object[]{this.getClass().getSimpleName(), exp.getMessage()});
            }
            return result;
        }

        // Scales the image to reflect the output resolution (dots per pixel), so that
        // pictures are sized correctly when the document is not rendered at screen resolution.
        private void scaleToOutputResolution(Image image) {
            SharedContext ctx = getSharedContext();
            float factor = ctx.getDotsPerPixel();

            // Example: with 20 dots per pixel, a 100 x 50 image is scaled to 2000 x 1000. Scaling
            // is skipped when the factor is 1 or the image has no height.
            if ((factor != 1) && (image.getPlainHeight() > 0)) {
                image.scaleAbsolute(image.getPlainWidth() * factor, image.getPlainHeight() * factor);
            }
        }

        /**
         * Reads to the end of the stream in 10 KB chunks; available() only sizes the first buffer.
         * It does not close the input stream, which stays with the caller.
         */
        private byte[] readStream(InputStream is) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream(is.available());
            byte[] buf = new byte[10240];
            int i;
            while ((i = is.read(buf)) != -1) {
                out.write(buf, 0, i);
            }
            out.close();

            return out.toByteArray();
        }

        @Override
        public String resolveURI(String uri) {
            String result = null;

            uri = DataEntry.cleanString(uri);

            if (uri != null) {
                //To avoid the malformed URL exceptions, lets first resolve the base URL
                //If the base is not set, attempt to set it using the resource Url
                //If that fails, set the agent's base URL to the current directory
                URL baseUrl = converter.getResourcePath();
                // Without a resourcePath, an absolute URI serves as its own base. Otherwise the
                // agent's inherited base URL is set to the working directory, but the local
                // baseUrl stays null, so a relative URI then resolves to null below.
                if (baseUrl == null) {
                    try {
                        URL srcUrl = new URL(uri);
                        baseUrl = new URL(srcUrl.toExternalForm());
                    }
                    catch (MalformedURLException e) {
                        try {
                            setBaseURL(new File(".").toURI().toURL().toExternalForm());
                        }
                        catch (Exception ex) {
                            logger.log(Level.FINE, "The default NaiveUserAgent doesn''t know how to resolve the base URL for {0}", uri);
                        }
                    }
                }

                try { //To test if the URL is already a valid full-path that MAY BE resolved correctly.  See if URI can be correctly interpreted w/ base URI resolved                   
                    result = new URL(uri).toString();
                }
                catch (MalformedURLException e) {
                    logger.log(Level.FINE, "{0} is not a URL; may be relative. Testing using parent URL {1}",
                            new Object[]{uri, baseUrl});

                    if (baseUrl != null) {
                        try {
                            // Example: base file:/reports/ with "img/a.png" gives
                            // file:/reports/img/a.png. Directory URLs from File.toURI end with a
                            // slash, so the relative part is appended rather than replacing the
                            // last segment.
                            URL srcUrl = new URL(baseUrl, uri);
                            result = srcUrl.toString();
                        }
                        catch (MalformedURLException ex) {
                            logger.log(Level.FINE, "The default NaiveUserAgent cannot resolve the URL {0} with base URL {1}",
                                    new Object[]{uri, baseUrl});
                        }
                    }
                }
            }

            return result;
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructors/Initialization">
    private HtmlToPdfConverter() {
        // The private constructor leaves getInstance as the only way to obtain a converter.
        errorMsg = null;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    protected URL getResourcePath() {
        return resourcePath;
    }

    private String getOutputFileName() {
        // Priority: name of the set PDF output file, then the input HTML file name, else the class
        // name with .pdf. The caller replaces the extension.
        String result = this.getClass().getSimpleName() + ".pdf";

        if (pdfOutputFile != null) {
            result = pdfOutputFile.getName(); // this will be the XHTML coversion file             
        }
        else if (htmlFileName != null) {
            result = htmlFileName;  //we prefer to use the same name as the input file we are converting.
        }            

        return result;
    }

    private String getTempOutputPath(String ext) {
        // Puts the chosen name in the converter's temp directory from FileManager and passes it
        // through FileManager.changeFileExtension with ext, e.g. "pdf" for the output or "xhtml"
        // for the interim file.
        String result = null;
        File tmpPath = FileManager.getTempDirectory("gov.ca.water.htmtopdf");
        File htmlFile = new File(tmpPath, getOutputFileName());
        result = FileManager.changeFileExtension(htmlFile.getAbsolutePath(), ext);
        return result;
    }   
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Conversion Methods">
    private void onExecute(InputStream htmlStream, OutputStream outputStream) {        

        // True only when this method opened the output file itself; streams supplied by the caller
        // are written to but never closed here.
        boolean closeOutput = false;
        try {

            clearError();

            // With no caller stream, writes to getPdfOutputFile, deleting any existing file first;
            // if deletion fails, conversion stops with an error before any parsing.
            if (outputStream == null) {
                File pdfFile = null;

                String pdfPath = getPdfOutputFile();

                if ((pdfPath == null) || ((pdfFile = new File(pdfPath)) == null)) {
                    throw new Exception("Unable to resolve the path of the Pdf output file.");
                }

                if (pdfFile.exists()) {
                    if (!pdfFile.delete()) {
                        throw new Exception("Unable to delete the existing Pdf Output File[" + pdfPath + "]. "
                                + "Might be opened in another application.");
                    }
                }

                outputStream = new FileOutputStream(pdfFile);
                closeOutput = true;
            }

            // Wrap length 0 turns off line wrapping; UTF-8 is used for input and output; XHTML
            // output gives the renderer well-formed markup. Passing null as the output to parseDOM
            // only builds the DOM.
            Tidy tidy = new Tidy();
            tidy.setWraplen(0);
            tidy.setShowWarnings(false);
            tidy.setXmlTags(false);
            tidy.setInputEncoding("UTF-8");
            tidy.setOutputEncoding("UTF-8");
            tidy.setXHTML(true);
            tidy.setMakeClean(true); //Transforms font assigns
            Document xmlDoc = tidy.parseDOM(htmlStream, null);

            // Throws unless the DOM has exactly one body element, which sends the conversion to
            // the catch with no PDF written.
            fixXhtmlDoc(xmlDoc);

            OutputStream xhtmlOutStream = null;
            File xhtmlFile = null;
            // The interim XHTML is pretty-printed to the temp path, and the renderer then loads
            // that file instead of the in-memory DOM, so resourcePath is not passed as the base in
            // that mode.
            if (getCreateXhtmlFile()){
                xhtmlFile = new File(getTempOutputPath("xhtml"));
                if (xhtmlFile.exists()){
                    if (!xhtmlFile.delete()){
                        throw new Exception("Unable to delete the interim XHTM File.");
                    }
                }
                try{
                    xhtmlOutStream = new FileOutputStream(xhtmlFile);
                    tidy.pprint(xmlDoc, xhtmlOutStream); 
                } finally{
                    if (xhtmlOutStream != null){
                        xhtmlOutStream.close();
                        xhtmlOutStream = null;
                    }
                }
            }        

            try {
                ITextRenderer renderer = new ITextRenderer();

                // The callback needs the shared context set because scaleToOutputResolution reads
                // getSharedContext; if the renderer has no shared context, the default text
                // renderer and user agent stay in place.
                SharedContext sharedCtx = renderer.getSharedContext();
                if (sharedCtx != null) {
                    sharedCtx.setTextRenderer(new GeiTextRenderer());

                    UserAgentCallback callback = new UserAgentCallback(this, renderer.getOutputDevice());
                    callback.setSharedContext(sharedCtx);

                    sharedCtx.setUserAgentCallback(callback);
                }

                if (getCreateXhtmlFile()){
                    renderer.setDocument(xhtmlFile);
                }
                else {
                    // A null base is passed when no resourcePath is set.
                    renderer.setDocument(xmlDoc, (getResourcePath() == null) ? null : getResourcePath().toString());
                }

                // Layout must run before createPDF, which writes the laid-out pages to the stream.
                renderer.layout();
                renderer.createPDF(outputStream);
            }
            finally{
                // Closing here and nulling the reference stops the outer finally from closing
                // twice; the outer one only closes when a failure comes before this try.
                if (closeOutput && (outputStream != null)) {
                    outputStream.close();
                    outputStream = null;   
                }                
            }
        }
        catch (Exception exp) {
            // Recorded instead of thrown, so execute reports the failure through its return value
            // and getErrorMsg.
            setErrorMsg(exp.getMessage());
            logger.log(Level.WARNING, "{0}.onExecute Error:\n {1}",
                    new Object[]{this.getClass().getSimpleName(), exp.getMessage()});
        }
        finally {
            try {
                if (closeOutput && (outputStream != null)) {
                    outputStream.close();
                }
            }
            catch (IOException exp) {
                logger.log(Level.WARNING, "{0}.onExecute Error:\n {1}",
                        new Object[]{this.getClass().getSimpleName(), exp.getMessage()});
            }
        }
    }

    /**
     * Requires exactly one body element and rewrites only its descendants; any error is rethrown
     * with this method's name prefixed to the message.
     */
    private void fixXhtmlDoc(Document xmlDoc) throws Exception {
        try {
            NodeList bodyList = null;
            Node body = null;
            if ((xmlDoc == null) || ( (bodyList = xmlDoc.getElementsByTagName("body")) == null) || (bodyList.getLength() != 1) || ((body = bodyList.item(0)) == null)) {
                throw new Exception("The Parsed Dom Document is null or does not contain a Body Element.");
            }
            fixChildren(body);            
        }
        catch (Exception exp) {
            throw new Exception(this.getClass().getSimpleName() + ".fixXhtmlDoc Error:\n " + exp.getMessage());
        }
    }

    /**
     * This routine is used to standardize the DOM tree to resolve some of the
     * QuirksMode exceptions. I noticed w/in Word generated HTML, there tends to
     * be a strong nested w/in a span and Bullets have overlapping list items
     * where the parent is a dummy.
     *
     * @param parent
     * @throws Exception
     */
    private void fixChildren(Node parent) throws Exception {
        // Each helper returns the next node to visit because it may remove or replace the current
        // node, and a removed node no longer has a sibling to advance to. Other elements are
        // recursed into and then passed.
        try {
            if ((parent == null) || !parent.hasChildNodes()) {
                return;
            }
            else {
                Node nextNode = parent.getFirstChild();

                while (nextNode != null) {
                    if (DataEntry.isEq(nextNode.getNodeName(), "li", true)){
                        nextNode = fixNestedList(nextNode);
                    }
                    else if (DataEntry.isEq(nextNode.getNodeName(), "span", true)) {
                        nextNode = fixStrongSpan(nextNode);
                    }
                    else if (DataEntry.isEq(nextNode.getNodeName(), "div", true)){
                        nextNode = fixUnwantedDivs(nextNode);
                    }
                    else {                            
                        fixChildren(nextNode); //Generic control                        
                        nextNode = nextNode.getNextSibling(); //advance
                    }
                }
            }
        }
        catch (Exception exp) {
            throw new Exception(this.getClass().getSimpleName() + ".fixChildren Error:\n " + exp.getMessage());
        }
    }

    /**
     * Three cases, chosen by the class attribute: forcePageBreak divs keep only their text
     * children, divs whose class contains noprint are removed, and all others are recursed into.
     * It returns the next sibling in each case.
     */
    private Node fixUnwantedDivs(Node divNode) throws Exception{
        Node result = null;
        try{
            if (divNode != null){
                Node attrNode = null;
                String attrValue = null;

                /* Find Divs with the pagebreak class and remove any non-text children */
                if (((attrNode = divNode.getAttributes().getNamedItem("class")) != null) && ((attrValue = attrNode.getNodeValue()) != null) && DataEntry.isEq(attrValue, "forcePageBreak", true)){
                    if (divNode.hasChildNodes()){
                        Node lastChild = divNode.getLastChild();
                        Node priorChild = null;
                        // Walks backwards and takes the previous sibling before any removal, so
                        // removing a node does not break the walk. Only #text children survive,
                        // and the kept children are not recursed into.
                        while (lastChild != null){
                            priorChild = lastChild.getPreviousSibling();
                            if (!DataEntry.isEq(lastChild.getNodeName(), "#text")){
                                divNode.removeChild(lastChild);
                            }
                            lastChild = priorChild;
                        }
                    }
                    result = divNode.getNextSibling(); //advance to next
                }
                else if (((attrNode = divNode.getAttributes().getNamedItem("class")) != null) && ((attrValue = attrNode.getNodeValue()) != null) && (attrValue.contains("noprint"))){
                    // Taken before removal, since a detached node has no next sibling.
                    result = divNode.getNextSibling(); //advance to next
                    Node parent = divNode.getParentNode();
                    parent.removeChild(divNode);
                }
                else{ // lets assume the div is acceptable as is and move on.
                    fixChildren(divNode); //may need to fix nested children
                    result = divNode.getNextSibling(); //advance to next
                }
            }
        }catch (Exception exp) {
            throw new Exception(this.getClass().getSimpleName() + ".fixForcePageBreak Error:\n " + exp.getMessage());
        }
        return result;
    }
    
    /**
     * Merges list items Word splits into a real item followed by a dummy holding the nested list.
     * Example: <li>A</li><li style="list-style: none"><ul><li>B</li></ul></li> becomes
     * <li>A<ul><li>B</li></ul></li>: the dummy's children are copied into A, and the dummy is
     * removed when the loop visits it next.
     */
    private Node fixNestedList(Node listNode) throws Exception{
        Node result = null;
        try{
            Node nextNode = null;
            
            // A dummy item is removed with its content; in the merge case that content has already
            // been copied into the previous item.
            if (isDummyListItem(listNode)){ // this may result with nested children that may have overlapping bullets.
                result = listNode.getNextSibling();
                
                Node parent = listNode.getParentNode();
                if (parent != null){
                    parent.removeChild(listNode);
                }                
            }
            else if (((nextNode = listNode.getNextSibling()) != null) && isDummyListItem(nextNode)){
                //This IS a dummy and is the parent to the next listNode.
                //Actually, if more than one sibling dummy is next to each other, the third may 
                //not pass this check. However, since the parent is also a dummy and will trigger 
                //this.isDummyListNode() will trigger and remove it, we can handle multi-siblings 
                //without worry since this list node's sibling would be a sibling to the parent dummy
                // list itself, and iteration will handle that.
                if( nextNode.hasChildNodes()){
                    Node childNode = nextNode.getFirstChild();
                    while (childNode != null){
                        // Deep clones are appended because appending the original child would move
                        // it out of the dummy and end the sibling walk early.
                        Node newNode = childNode.cloneNode(true);
                        listNode.appendChild(newNode);
                        
                        childNode = childNode.getNextSibling();
                    }                    
                }
                // Runs after the copy so the moved sublists are also fixed.
                fixChildren(listNode); //may need to fix nested subList Children
                // Returning the dummy makes fixChildren pass it to this method again, where the
                // first branch removes it.
                result = nextNode; //next needs to be next.Next, but that will be handled by the routine
            }
            else{
                fixChildren(listNode); //may need to fix nested subList Children
                result = listNode.getNextSibling();
            }            
        }
        catch (Exception exp) {
            throw new Exception(this.getClass().getSimpleName() + ".fixNestedList Error:\n " + exp.getMessage());
        }
        return result;
    }
        
    private boolean isDummyListItem(Node listNode){
        Node attrNode = null;
        String attrValue = null;
        // Matches only a style attribute equal to "list-style: none" by DataEntry.isEq; a style
        // with any other declaration added is not a dummy.
        return  listNode.hasAttributes() && ((attrNode = listNode.getAttributes().getNamedItem("style")) != null) && ((attrValue = attrNode.getNodeValue()) != null) && DataEntry.isEq(attrValue, "list-style: none", true);                    
    }
        
    private Node fixStrongSpan(Node spanNode) throws Exception {
        // The next sibling is taken before any replacement, as the default for the case where the
        // span is left in place.
        Node result = (spanNode == null) ? null : spanNode.getNextSibling();
        try {
            if (spanNode != null) {
                Node oldStrong = spanNode.getFirstChild();
                // Only a strong element as the very first child qualifies; a text node before it
                // leaves the span as it is.
                if ((oldStrong != null) && DataEntry.isEq(oldStrong.getNodeName(), "strong", true)) {
                    // Shallow clones copy the tag and attributes but no children.
                    Node newStrong = oldStrong.cloneNode(false);
                    Node newSpan = spanNode.cloneNode(false);

                    Node parent = spanNode.getParentNode();
                    if (parent != null) {
                        parent.replaceChild(newStrong, spanNode);
                    }

                    newStrong.replaceChild(newSpan, oldStrong); //move the span to the break
                    fixChildren(newStrong); // we may need to adjust children. This should be recursive. This is shouldn't have overlapping Strongs.
                    result = newStrong.getNextSibling();
                }
                else {
                    fixChildren(spanNode); //may need to fix nested children
                }
            }
        }
        catch (Exception exp) {
            throw new Exception(this.getClass().getSimpleName() + ".fixStrongSpan Error:\n " + exp.getMessage());
        }
        return result;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Property Accessors">
    public boolean hasError() {
        // True from the first recorded message until clearError; every execute overload clears at
        // its start.
        return (errorMsg != null);
    }

    public void clearError() {
        errorMsg = null;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    protected void setErrorMsg(String errMsg) {
        // Blank or null messages are ignored. Example: "A" then "B" gives "A;\n B".
        errMsg = DataEntry.cleanString(errMsg);
        if (errMsg != null) {
            if (errorMsg == null) {
                errorMsg = errMsg;
            }
            else {
                errorMsg = errorMsg + ";\n " + errMsg;
            }
        }
    }

    public String getPdfOutputFile() {
        // Returns the absolute path of the set file, else a temp path named after the input HTML
        // or the class.
        String result = null;

        if (pdfOutputFile != null) {
            result = pdfOutputFile.getAbsolutePath();
        }
        else {
            result = getTempOutputPath("pdf");            
        }
        return result;
    }

    public void setPdfOutputFile(String filePath) {
        // A null or blank path resets to the temp default. An existing directory is rejected,
        // missing parent directories are created, and the stored path is passed through
        // FileManager.changeFileExtension with "pdf".
        filePath = DataEntry.cleanString(filePath);
        if (filePath == null) {
            pdfOutputFile = null;
        }
        else {
            File outFile = new File(filePath);

            if (outFile.isDirectory()) {
                throw new IllegalArgumentException("The specified Output File[" + filePath + "] is not a valid file name.");
            }
            
            File outDir = outFile.getParentFile();
            if ((outDir != null) && !outDir.exists()){
                outDir.mkdirs(); //just in case
            }

            String pdfFile = FileManager.changeFileExtension(filePath, "pdf");

            pdfOutputFile = new File(pdfFile);
        }
    }

    public boolean getCreateXhtmlFile() {
        // Null-safe: an unset flag reads as false instead of failing on unboxing.
        return (createXhtmlFile != null) && (createXhtmlFile == true);
    }

    public void setCreateXhtmlFile(boolean createXhtmlFile) {
        // False is stored as null, so both mean off in getCreateXhtmlFile.
        this.createXhtmlFile = (!createXhtmlFile) ? null : createXhtmlFile;
    }
    
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Master Conversion Methods">
    public boolean execute(String htmlFilePath) {
        // Writes to getPdfOutputFile and uses the HTML file's directory as the resource base.
        return execute(htmlFilePath, null, null);
    }

    public boolean execute(String htmlFilePath, OutputStream outputStream) {
        return execute(htmlFilePath, null, outputStream);
    }

    /**
     * Validates that the file exists, records its name for default output naming, and sets
     * resourcePath to the given directory or, when none is given, to the HTML file's directory. A
     * given path that is not an existing directory fails the call.
     */
    public boolean execute(String htmlFilePath, String resourcePath, OutputStream outputStream) {
        try {
            clearError();

            htmlFilePath = DataEntry.cleanString(htmlFilePath);

            if (htmlFilePath == null) {
                throw new Exception("The HTML File's path is unassigned.");
            }

            File htmlFile = new File(htmlFilePath);

            if ((htmlFile == null) || !htmlFile.exists()) {
                throw new Exception("Invalid Html FilePath[" + htmlFilePath + "} or unable to "
                        + "locate the file.");
            }
            
            htmlFileName = htmlFile.getName();

            resourcePath = DataEntry.cleanString(resourcePath);

            File rscPath = null;
            if (resourcePath != null) {
                if (((rscPath = new File(resourcePath)) == null) || !rscPath.exists() || !rscPath.isDirectory()) {
                    throw new Exception("The specific ResourcePath[" + resourcePath + "] is "
                            + "invalid. Expected an existing directory.");
                }

                this.resourcePath = rscPath.toURI().toURL();
            }
            else {
                // Relative images placed next to the HTML file resolve against this default base.
                this.resourcePath = htmlFile.getAbsoluteFile().getParentFile().toURI().toURL();
            }

            InputStream htmlStream = new FileInputStream(htmlFile);

            if (htmlStream == null) {
                throw new Exception("Initiating the File Input Stream failed.");
            }

            // The input stream is closed in finally even when onExecute fails.
            try {
                onExecute(htmlStream, outputStream);
            }
            finally {
                htmlStream.close();
            }
        }
        catch (Exception exp) {
            setErrorMsg(exp.getMessage());
            logger.log(Level.WARNING, "{0}.execute Error:\n {1}",
                    new Object[]{this.getClass().getSimpleName(), exp.getMessage()});
        }

        // Because the error was cleared at the start, only failures from this call count,
        // including those recorded inside onExecute.
        return !hasError();
    }

    public boolean execute(InputStream htmlStream, File resourcePath) {
        return execute(htmlStream, resourcePath, null);
    }
    
    /**
     * The caller's input stream is not closed here. resourcePath is reset to null first so a base
     * from an earlier call is not reused; a given path that is not an existing directory fails the
     * call.
     */
    public boolean execute(InputStream htmlStream, File resourcePath, OutputStream outputStream) {
        try {
            clearError();
            
            if (htmlStream == null) {
                throw new Exception("The InputStream is undefined.");
            }
            
            this.resourcePath = null;
            if (resourcePath != null) {
                if (!resourcePath.exists() || !resourcePath.isDirectory()) {
                    throw new Exception("The specific ResourcePath[" + resourcePath + "] is "
                            + "invalid. Expected an existing directory.");
                }

                this.resourcePath = resourcePath.toURI().toURL();
            }            

            onExecute(htmlStream, outputStream);
        }
        catch (Exception exp) {
            setErrorMsg(exp.getMessage());
            logger.log(Level.WARNING, "{0}.execute Error:\n {1}",
                    new Object[]{this.getClass().getSimpleName(), exp.getMessage()});
        }

        return !hasError();
    }
  
    public boolean execute(InputStream htmlStream, URL resourceUrl) {
        return execute(htmlStream, resourceUrl, null);
    }
    
    /**
     * The URL is taken as given, null included, with no check that it exists; the input stream is
     * left for the caller to close.
     */
    public boolean execute(InputStream htmlStream, URL resourceUrl, OutputStream outputStream) {
        try {
            clearError();
            
            if (htmlStream == null) {
                throw new Exception("The InputStream is undefined.");
            }
            
            resourcePath  = resourceUrl;

            onExecute(htmlStream, outputStream);
        }
        catch (Exception exp) {
            setErrorMsg(exp.getMessage());
            logger.log(Level.WARNING, "{0}.execute Error:\n {1}",
                    new Object[]{this.getClass().getSimpleName(), exp.getMessage()});
        }

        return !hasError();
    }
   
    public boolean execute(URL htmlUrl, URL resourceUrl) {
        return execute(htmlUrl, resourceUrl, null);
    }
    
    /**
     * Opens the HTML URL itself and closes that stream afterwards; the resource URL is assigned
     * unchecked, as in the stream overload.
     */
    public boolean execute(URL htmlUrl, URL resourceUrl, OutputStream outputStream) {
        try {
            clearError();
            
            if (htmlUrl == null) {
                throw new Exception("The Input URL is undefined.");
            }
            
            InputStream htmlStream = htmlUrl.openStream();
            
            if (htmlStream == null) {
                throw new Exception("Initiating the URL Input Stream failed.");
            }
            
            resourcePath  = resourceUrl;

            try {
                onExecute(htmlStream, outputStream);
            }
            finally {
                htmlStream.close();
            }
        }
        catch (Exception exp) {
            setErrorMsg(exp.getMessage());
            logger.log(Level.WARNING, "{0}.execute Error:\n {1}",
                    new Object[]{this.getClass().getSimpleName(), exp.getMessage()});
        }

        return !hasError();
    }
    
    @Override
    public String toString() {
        return super.toString();
    }
    // </editor-fold>
}
