package gov.ca.water.htmtopdf;

import org.xhtmlrenderer.pdf.ITextTextRenderer;

/**
 * The text renderer that draws the text of the converted document into the iText PDF.
 */
public class GeiTextRenderer extends ITextTextRenderer {
}
