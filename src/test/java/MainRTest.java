import static app.ui.review.ViewerFixture.*;
import static org.junit.Assert.assertTrue;
import app.bank.SampleBank;
import app.ui.ViewerFrame;
import app.ui.review.AppPreferences2;
import app.ui.review.TestResultsTree;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import org.junit.After;
import org.junit.Test;

public class MainRTest {
	// The README's command names the bank by its bare file name, in the folder MainR starts in.
	final File bank = new File("MainRTest.bank"), workFolder = new File("ETSWF_MAINRTEST");

	@Test
	public void theViewersStartWithABareBankFileNameOpensItWithItsWorkFolderBesideIt() throws Exception {
		SampleBank.main(new String[] {bank.getName(), "bankid=MAINRTEST"});
		AppPreferences2.getInstance().prefs.clear(); // a user who has not opened this bank before
		answerDialogsFromNowOn(); // MainR's warning about this JVM's vendor and the bank's notice get OK
		System.setProperty("updateServerUrl", "http://localhost:1/");
		new Thread(() -> {
			try {
				MainR.main(new String[] {bank.getName()});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		waitFor(() -> ViewerFrame.instance != null && find(ViewerFrame.instance, TestResultsTree.class, t -> true) != null);
		assertTrue(workFolder.isDirectory());
	}

	@After
	public void removeBankAndWorkFolder() throws Exception {
		bank.delete();
		if (workFolder.exists())
			Files.walk(workFolder.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
	}
}
