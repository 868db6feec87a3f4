/*
 * Runs App.main with a generated page and an output path, then checks that a PDF file exists at
 * that path.
 */
package gov.ca.water.htmtopdf;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertTrue;

public class AppTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void convertsGivenFile() throws Exception {
        File page = HtmlToPdfConverterTest.writePage(tmp.getRoot(), tmp.getRoot(), "");
        App.main(new String[]{page.getPath(), new File(tmp.getRoot(), "out.pdf").getPath()});
        assertTrue(new File(tmp.getRoot(), "out.pdf").isFile());
        // Clears the output path left on the getInstance converter so later tests fall back to the
        // default location.
        HtmlToPdfConverter.getInstance().setPdfOutputFile(null);
    }
}
