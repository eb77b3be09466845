/*
 * Reads a bank file's version header and picks a BankLoader subclass to do the actual load, then
 * reports progress and completion through an optional ProgressListener. The static load opens the
 * file once to read a single String and closes it, then hands only the file name to the chosen
 * loader. With no listener it calls loadComplete, otherwise load1. Subclasses report through
 * setPercentdone and setDone, which forward to the listener, and the volatile fields let another
 * thread poll getPercentdone and isDone.
 */
package app.bank;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.ProgressMonitor;

import app.browser.util.SecurityUtil;

public abstract class BankLoader {

    /**
     * Volatile so that a value written on the loading thread is seen by a thread that reads it
     * through the getters, without locking.
     */
    volatile private int percentdone;
    volatile private boolean done;
    volatile private Object initdata;
    volatile private boolean error;
    volatile private ProgressListener progressMonitor;

    /*
     * Simple check to determine which implementation will work
     */
    public static BankLoader load(String filename, ProgressListener listener) throws Exception {

        FileInputStream fis = new FileInputStream(filename);
        String version;
        try {
        // This stream resolves only java.lang.String and rejects every other class and any proxy,
        // so the header can only come back as a String; any other object fails with
        // InvalidClassException before an instance is built.
        ObjectInputStream ois = new ObjectInputStream(fis) {
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!String.class.getName().equals(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in version header");
                }
                return super.resolveClass(desc);
            }

            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Unexpected proxy class in version header");
            }
        };
        version = (String)ois.readObject();
        ois.close();
        } finally {
            fis.close();
        }
        BankLoader loader = null;

        // The prefixes are tested in this order: "1_0..." goes to BankWriter, "1_1..." to
        // Version11BankLoader, and anything else, such as "2_0", to BankFileStore; "1_10" also
        // starts with "1_1". A header stored as null makes startsWith throw NullPointerException.
        if (version.startsWith("1_0")) {
            loader = new BankWriter();
        }
        else if (version.startsWith("1_1")) {
            loader = new Version11BankLoader();
        } else {
            loader = new BankFileStore();
        }
        // The listener is attached before either load call, so progress reported during the load
        // reaches it.
        loader.setTestListener(listener);

        // Without a listener loadComplete is used; with one, load1 is used, and the listener then
        // receives the progressed and done calls.
        if (listener == null) {
            return loader.loadComplete(filename);
        } else {
            return loader.load1(filename);
        }
    }

    public static BankLoader load(String fileName) throws Exception {
        return load(fileName, null);
    }

    public static void save(QuestionBank b, String filename, String version) throws Exception {

        BankLoader loader = null;

        loader = new BankFileStore();

        loader.save1(b, filename);
    }

    /*
     * A bank whose keys do not form a pair is not saved: this is found before its file is opened,
     * so that the file already there is kept
     */
    protected static void checkKeys(QuestionBank b) throws Exception {
        // The pair is checked only when both keys are non-empty. If either is null or "", the bank
        // passes; for example, a public key with an empty private key throws nothing. Both keys
        // are parsed from their string form before the test.
        String pub = b.getMetaData().getBankpublickey(), priv = b.getMetaData().getBankprivatekey();
        if (pub != null && pub.length() > 0 && priv != null && priv.length() > 0
                && !SecurityUtil.isKeyPairValid(SecurityUtil.parsePublicKey(pub), SecurityUtil.parsePrivateKey(priv)))
            throw new Exception("Bank Key and Provider key do not correspond to each other.");
    }

    public abstract QuestionBank getBank();

    public abstract BankLoader loadComplete(String fileName) throws Exception;

    public abstract void save1(QuestionBank b, String filename) throws Exception;

    public abstract BankLoader load1(String fileName) throws Exception;

    public int getPercentdone() {
        return percentdone;
    }

    /**
     * Stores the value and also passes it straight to the listener's progressed, so the listener
     * sees each update in the order the subclasses report it.
     */
    protected void setPercentdone(int percentdone) {
        this.percentdone = percentdone;
        if (progressMonitor != null) {
            progressMonitor.progressed(this.percentdone);
        }
    }

    public boolean isDone() {
        return done;
    }
    /**
     * The listener's done fires only when the flag is set to true; setting it back to false
     * notifies no one.
     */
    protected void setDone(boolean done) {
        this.done = done;
        if (done && progressMonitor != null) {
            progressMonitor.done(this);
        }
    }

    public Object getInitdata() {
        return initdata;
    }

    public void setInitdata(Object initdata) {
        this.initdata = initdata;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public ProgressListener geTestListener() {
        return progressMonitor;
    }

    public void setTestListener(ProgressListener progressMonitor) {
        this.progressMonitor = progressMonitor;
    }

    static volatile BankLoader loaded;

    /**
     * Demo window: Save writes a new bank named "test 123", and Load reads the same file with a
     * progress monitor attached and prints the bank name when done.
     */
    public static void main(String args[]) throws Exception {

        final JFrame frame = new JFrame("asdf");
        frame.setSize(400, 400);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JButton b = new JButton("Load");
        b.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e) {
                try {
                    loaded = BankLoader.load("c:\\temp\\test.ets", new ProgressListener() {

                        ProgressMonitor monitor = new ProgressMonitor(frame, "Operation in progress...", "", 0, 100);

                        public void progressed(int delta) {
                            monitor.setProgress(delta);
                        }

                        public void done(BankLoader loader) {
                            System.out.println("Load done");
                            // The monitor's range was set to 0..100, and a value at or above the
                            // maximum closes a ProgressMonitor, so 101 dismisses it.
                            monitor.setProgress(101);
                            QuestionBank b = loader.getBank();
                            System.out.println(b.getMetaData().getBankname());
                        }
                    });
                }
                catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

        });

        JButton b1 = new JButton("Save");
        b1.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e) {
                QuestionBank b  = new QuestionBank();
                b.getMetaData().setBankname("test 123");
                try {
                    BankLoader.save(b, "c:\\temp\\test.ets", "1_0");
                }
                catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

        });

        frame.add(b1, BorderLayout.NORTH);
        frame.add(b, BorderLayout.SOUTH);

        frame.setVisible(true);
    }

}
