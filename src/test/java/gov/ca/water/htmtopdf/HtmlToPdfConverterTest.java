/*
 * Exercises the converter returned by getInstance through its path, stream and URL entry points
 * and reads each resulting PDF back with iText's parser. writePage builds a small HTML page with a
 * stylesheet, a relative picture and an embedded picture. text gathers the PDF's words and
 * imageWidths gathers the drawn images, so a test can tell which resources were found. The
 * converter object lives across tests, so its output path and xhtml flag are reset before each
 * test.
 */
package gov.ca.water.htmtopdf;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.Matrix;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.parser.SimpleTextExtractionStrategy;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class HtmlToPdfConverterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Settings made here carry into later tests, which is why reset runs before every test.
     */
    private final HtmlToPdfConverter converter = HtmlToPdfConverter.getInstance();

    @Before
    public void reset() {
        // Without this a test could write into a folder chosen by an earlier test instead of the
        // default temp location.
        converter.setPdfOutputFile(null);
        converter.setCreateXhtmlFile(false);
    }

    /** Writes page.html into dir, with a heading and the body; its picture and stylesheet go to rscDir. */
    static File writePage(File dir, File rscDir, String body) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // One blank 8x8 PNG. Its bytes become both pic.png in rscDir and a base64 data URI, so the
        // page has one image that needs a resource folder and one that does not.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "PNG", png);
        Files.write(new File(rscDir, "pic.png").toPath(), png.toByteArray());
        // The stylesheet hides the "Unstyled" paragraph, so that text is missing from the PDF only
        // when style.css was loaded.
        Files.write(new File(rscDir, "style.css").toPath(), ".gone { display: none; }".getBytes(StandardCharsets.UTF_8));
        File page = new File(dir, "page.html");
        Files.write(page.toPath(), ("<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"></head>"
                + "<body><h1>Action Plan</h1><p class=\"gone\">Unstyled</p><p><img src=\"pic.png\"> "
                + "<img src=\"data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"></p>"
                + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
        return page;
    }

    static String text(PdfReader reader) throws Exception {
        StringBuilder result = new StringBuilder();
        // PdfReader numbers pages from 1, so the loop runs from 1 up to and including the page
        // count.
        for (int i = 1; i <= reader.getNumberOfPages(); i++) {
            result.append(PdfTextExtractor.getTextFromPage(reader, i)).append('\n');
        }
        return result.toString();
    }

    /** The drawn width, in points, of each image on the first page. */
    static List<Float> imageWidths(PdfReader reader) throws Exception {
        List<Float> widths = new ArrayList<>();
        new PdfReaderContentParser(reader).processContent(1, new SimpleTextExtractionStrategy() {
            @Override
            public void renderImage(ImageRenderInfo info) {
                // I11 is the horizontal scale of the image matrix, which is the drawn width in
                // points for an unrotated image.
                widths.add(info.getImageCTM().get(Matrix.I11));
            }
        });
        return widths;
    }

    @Test
    public void convertsFileToPdfFile() throws Exception {
        File page = writePage(tmp.getRoot(), tmp.getRoot(), "");
        assertTrue(converter.execute(page.getPath()));
        // With no output file set, the PDF goes to the gov.ca.water.htmtopdf folder under the
        // system temp folder, named after the input with a .pdf extension.
        File defaultPdf = new File(System.getProperty("java.io.tmpdir"), "gov.ca.water.htmtopdf/page.pdf");
        assertEquals(defaultPdf.getAbsolutePath(), converter.getPdfOutputFile());
        assertTrue(text(new PdfReader(defaultPdf.getPath())).contains("Action Plan"));

        // The .doc extension and the missing folders both test the setter. The asserts below
        // expect report.pdf inside the newly made folders.
        converter.setPdfOutputFile(new File(tmp.getRoot(), "new/folder/report.doc").getPath());
        assertTrue(converter.execute(page.getPath()));
        File pdf = new File(tmp.getRoot(), "new/folder/report.pdf");
        assertEquals(pdf.getAbsolutePath(), converter.getPdfOutputFile());
        assertTrue(text(new PdfReader(pdf.getPath())).contains("Action Plan"));
    }

    @Test
    public void resolvesImagesAndStylesheetAgainstResourceFolder() throws Exception {
        File rscDir = tmp.newFolder("my resources");
        // The page goes to the temp root but its resources go to rscDir. Relative images can then
        // load only through the given folder. The spaces in the folder and file names check that
        // those paths still resolve.
        File page = writePage(tmp.getRoot(), rscDir, "<img src=\"my pic.png\">");
        Files.copy(new File(rscDir, "pic.png").toPath(), new File(rscDir, "my pic.png").toPath());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(converter.execute(page.getPath(), rscDir.getPath(), out));
        PdfReader reader = new PdfReader(out.toByteArray());
        List<Float> widths = imageWidths(reader);
        // Three images: pic.png, the data URI and "my pic.png", each 8 pixels wide.
        assertEquals(3, widths.size());
        for (float width : widths) {
            assertEquals(6f, width, 0.01f); // 8 pixels at 0.75 points each
        }
        // This passes only if style.css was read from rscDir and applied.
        assertFalse(text(reader).contains("Unstyled"));
    }

    @Test
    public void writesToCallersStream() throws Exception {
        File page = writePage(tmp.getRoot(), tmp.getRoot(), "");
        ByteArrayOutputStream[] outs = new ByteArrayOutputStream[4];
        for (int i = 0; i < outs.length; i++) {
            outs[i] = new ByteArrayOutputStream();
        }
        assertTrue(converter.execute(page.getPath(), outs[0]));
        try (InputStream in = new FileInputStream(page)) {
            assertTrue(converter.execute(in, tmp.getRoot(), outs[1]));
        }
        try (InputStream in = new FileInputStream(page)) {
            assertTrue(converter.execute(in, tmp.getRoot().toURI().toURL(), outs[2]));
        }
        assertTrue(converter.execute(page.toURI().toURL(), tmp.getRoot().toURI().toURL(), outs[3]));
        for (ByteArrayOutputStream out : outs) {
            PdfReader reader = new PdfReader(out.toByteArray());
            assertTrue(text(reader).contains("Action Plan"));
            // Each of the four entry points must find pic.png through the resource location and
            // also draw the data URI image.
            assertEquals(2, imageWidths(reader).size());
        }
    }

    @Test
    public void streamWithoutResourceFolderSkipsRelativeImages() throws Exception {
        File page = writePage(tmp.getRoot(), tmp.getRoot(), "");
        assertTrue(converter.execute(page.getPath()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(page)) {
            // With a null resource folder, pic.png cannot be found. Only the data URI image is
            // drawn, which gives the count of 1 below.
            assertTrue(converter.execute(in, (File) null, out));
        }
        PdfReader reader = new PdfReader(out.toByteArray());
        assertTrue(text(reader).contains("Action Plan"));
        assertEquals(1, imageWidths(reader).size());
    }

    @Test
    public void cleansWordQuirks() throws Exception {
        // Keeps the intermediate XHTML file so the cleanup can be inspected below.
        converter.setCreateXhtmlFile(true);
        // Each extra piece tests one cleanup. The span around strong should be swapped, the
        // list-style on the wrapper item should be removed, the paragraph inside the page-break
        // div should be dropped while its text stays, and the noprint div should be hidden.
        File page = writePage(tmp.getRoot(), tmp.getRoot(),
                "<p><span style=\"color: red\"><strong>Bold</strong></span></p>"
                + "<ul><li>First</li><li style=\"list-style: none\"><ul><li>Nested</li></ul></li></ul>"
                + "<div class=\"forcePageBreak\"><p>Dropped</p>Kept</div>"
                + "<div class=\"noprint\">Hidden</div>");
        assertTrue(converter.execute(page.getPath()));
        String text = text(new PdfReader(converter.getPdfOutputFile()));
        assertTrue(text.contains("Nested") && text.contains("Kept"));
        assertFalse(text.contains("Dropped") || text.contains("Hidden"));

        String xhtml = new String(Files.readAllBytes(new File(System.getProperty("java.io.tmpdir"),
                "gov.ca.water.htmtopdf/page.xhtml").toPath()), StandardCharsets.UTF_8);
        // After cleanup, strong must wrap the colored span rather than sit inside it.
        assertTrue(xhtml.contains("<strong><span style=\"color: red\">Bold</span></strong>"));
        assertFalse(xhtml.contains("list-style"));
    }

    @Test
    public void rendersFromKeptXhtmlFile() throws Exception {
        File xhtml = new File(System.getProperty("java.io.tmpdir"), "gov.ca.water.htmtopdf/page.xhtml");
        // Deleting any old copy first means the isFile check below proves this run wrote the file.
        xhtml.delete();
        converter.setCreateXhtmlFile(true);
        File page = writePage(tmp.getRoot(), tmp.getRoot(), "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(converter.execute(page.getPath(), out));
        assertTrue(xhtml.isFile());
        PdfReader reader = new PdfReader(out.toByteArray());
        assertTrue(text(reader).contains("Action Plan"));
        // Rendering from the kept XHTML must still resolve pic.png, giving two images.
        assertEquals(2, imageWidths(reader).size());
    }

    @Test
    public void reportsErrors() throws Exception {
        // A blank path is treated as unassigned, and getErrorMsg holds the reason.
        assertFalse(converter.execute(" "));
        assertTrue(converter.getErrorMsg().contains("unassigned"));
        assertFalse(converter.execute(new File(tmp.getRoot(), "missing.html").getPath()));
        assertTrue(converter.getErrorMsg().contains("missing.html"));
        File page = writePage(tmp.getRoot(), tmp.getRoot(), "");
        // Passing the page file as the resource folder fails because that folder must be an
        // existing directory.
        assertFalse(converter.execute(page.getPath(), page.getPath(), null));
        assertTrue(converter.getErrorMsg().contains("Expected an existing directory"));
        // The null casts choose the InputStream and URL overloads; each must report its undefined
        // source.
        assertFalse(converter.execute((InputStream) null, tmp.getRoot()));
        assertTrue(converter.getErrorMsg().contains("InputStream is undefined"));
        assertFalse(converter.execute((InputStream) null, tmp.getRoot().toURI().toURL()));
        assertTrue(converter.getErrorMsg().contains("InputStream is undefined"));
        assertFalse(converter.execute((java.net.URL) null, tmp.getRoot().toURI().toURL()));
        assertTrue(converter.getErrorMsg().contains("URL is undefined"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsFolderAsOutputFile() {
        // The setter itself rejects a directory, before any conversion runs.
        converter.setPdfOutputFile(tmp.getRoot().getPath());
    }

    @Test
    public void findsSampleReport() throws Exception {
        // The bundled sample page must exist as a file for getTestHtmlFile to be usable.
        assertTrue(HtmlToPdfConverter.getTestHtmlFile().isFile());
    }
}
