package gov.ca.water.htmtopdf;

/**
 * Convert an HTML file to a PDF: App [html-file [pdf-file]]. Without an html-file it converts
 * the sample report.
 */
public class App
{
    public static void main( String[] args ) throws Exception
    {
        HtmlToPdfConverter converter = HtmlToPdfConverter.getInstance();
        if ( args.length > 1 )
        {
            converter.setPdfOutputFile( args[1] );
        }
        String htmlFile = ( args.length > 0 ) ? args[0] : HtmlToPdfConverter.getTestHtmlFile().getPath();
        if ( converter.execute( htmlFile ) )
        {
            System.out.println( converter.getPdfOutputFile() );
        }
        else
        {
            System.err.println( converter.getErrorMsg() );
            System.exit( 1 );
        }
    }
}
