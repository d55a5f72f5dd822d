/*
 * Compiles a JasperReports template, fills it from an XML file and then either shows the result in
 * a desktop viewer or writes it as a plain-text file. Arguments are positional: XML file,
 * template, output file, character width, character height, and a true/false switch choosing
 * viewer or text export.
 */
import java.util.HashMap;
import java.util.Locale;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import net.sf.jasperreports.engine.export.JRTextExporter;
import net.sf.jasperreports.engine.export.JRTextExporterParameter;
import net.sf.jasperreports.view.JasperViewer;

public class ReportFromXML
{
  public static void main(String[] args) throws JRException
  {

   JasperReport jasperReport = null;
   // XPath expression for the data source; each node it matches becomes one report record.
   String recordPath = "/DATA";

          //Xml data
  String xmlFileName = args[0];

   JasperPrint jasperPrint = null;

         //Jasper Report Template
   String templateName = args[1];
   jasperReport = JasperCompileManager.compileReport(templateName);

   HashMap parameters = new HashMap();

   // Greek locale is used both for parsing values out of the XML and for formatting them in the
   // report.
   parameters.put("XML_LOCALE", new Locale("el", "GR"));
   parameters.put("REPORT_LOCALE", new Locale("el", "GR"));
   JRXmlDataSource jrxmlds = new JRXmlDataSource(xmlFileName,recordPath);

   jasperPrint = JasperFillManager.fillReport(jasperReport, parameters,jrxmlds);
  
          /******* Show the report in a desktop viewer or export it as text ****/
          if (args[5].toLowerCase().equals("true")) {
                  JasperViewer jasperViewer = new JasperViewer(jasperPrint, true, new Locale("el", "GR")); //Exits the application on close
                  jasperViewer.setTitle("Εκτύπωση");
                  jasperViewer.setVisible(true);

          } else if (args[5].toLowerCase().equals("false")) {
                  final JRTextExporter textExporter = new JRTextExporter();
                  textExporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
                  textExporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, args[2]);
                  // Page width divided by this size gives the text columns, e.g. a 595-point page
                  // with width 7 yields about 85 columns; height works the same for rows.
                  textExporter.setParameter(JRTextExporterParameter.CHARACTER_WIDTH, new Float(args[3]));
                  textExporter.setParameter(JRTextExporterParameter.CHARACTER_HEIGHT, new Float(args[4]));
                  textExporter.exportReport();
          }
  }
}
