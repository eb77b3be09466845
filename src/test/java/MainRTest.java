import static app.ui.review.ViewerFixture.*;
import app.bank.BankLoader;
import app.bank.SampleBank;
import app.ui.ViewerFrame;
import app.ui.review.AppPreferences2;

import java.io.File;

import javax.swing.JDesktopPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainRTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theViewersStartWithABankFileOpensItWithItsWorkFolderBesideIt() throws Exception {
		File bank = tmp.newFile("sample.bank");
		BankLoader.save(SampleBank.create(), bank.getPath(), null);
		AppPreferences2.getInstance().prefs.clear(); // a user who has not opened this bank before
		answerDialogsFromNowOn(); // MainR's warning about this JVM's vendor and the bank's notice get OK
		System.setProperty("updateServerUrl", "http://localhost:1/");
		new Thread(() -> {
			try {
				MainR.main(new String[] {bank.getPath()});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		waitFor(() -> ViewerFrame.instance != null && ViewerFrame.instance.getContentPane() instanceof JDesktopPane
				&& ((JDesktopPane) ViewerFrame.instance.getContentPane()).getAllFrames().length == 1);
		waitFor(() -> new File(tmp.getRoot(), "ETSWF_SAMPLE1").isDirectory());
	}
}
