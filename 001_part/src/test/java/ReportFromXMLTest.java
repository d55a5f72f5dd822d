/*
 * Runs ReportFromXML.main on the example data and template, and checks three outcomes. With false
 * as the last argument the report goes as text to the given path; with true a visible window
 * titled Εκτύπωση appears. A non-numeric character width makes main throw NumberFormatException.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Runs ReportFromXML on the example template and data, as the README's commands do.
 */
public class ReportFromXMLTest {

	private static final String DATA = "example/data.xml";
	private static final String TEMPLATE = "example/report.jrxml";

	@Test
	public void writesTheReportAsTextInTheGreekLocale() throws Exception {
		File out = File.createTempFile("report", ".txt");
		out.deleteOnExit();

		ReportFromXML.main(new String[] { DATA, TEMPLATE, out.getPath(), "7", "14", "false" });

		// The file is read as UTF-8 to match the Greek name, and the number must use dots for
		// thousands and a comma for decimals.
		String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("Γιώργος Παπαδόπουλος (Αθήνα)"));
		assertTrue(text, text.contains("1.234.567,89"));
	}

	@Test
	public void showsTheReportInAViewerTitledInGreek() throws Exception {
		ReportFromXML.main(new String[] { DATA, TEMPLATE, "unused.txt", "7", "14", "true" });

		Frame viewer = null;
		// Checks the open frames up to 100 times, 50 ms apart, which is about five seconds, so the
		// window can appear after main has returned.
		for (int i = 0; i < 100 && viewer == null; i++) {
			for (Frame frame : Frame.getFrames()) {
				if ("Εκτύπωση".equals(frame.getTitle()) && frame.isVisible()) {
					viewer = frame;
				}
			}
			Thread.sleep(50);
		}
		assertNotNull("no visible viewer titled Εκτύπωση", viewer);
		// dispose() closes the window without the viewer's exit-on-close handler.
		viewer.dispose();
	}

	@Test(expected = NumberFormatException.class)
	public void rejectsANonNumericCharacterWidth() throws Exception {
		File out = File.createTempFile("report", ".txt");
		out.deleteOnExit();

		ReportFromXML.main(new String[] { DATA, TEMPLATE, out.getPath(), "wide", "14", "false" });
	}
}
