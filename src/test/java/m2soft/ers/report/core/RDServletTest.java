/*
 * Runs RDServlet in Jetty on a free port, alongside a /held.mrd servlet that stalls until it is
 * released, with GreenMail taking SMTP. The tests then send GET requests as a client would and
 * check the answer, the files written under DIR and the mails received. Expected file contents
 * equal the report bytes because the viewer copies the report rather than rendering it. All tests
 * share the server, the config object and the mail store, so a test that changes the config
 * restores it, and each mail test checks its own recipient domain.
 */
package m2soft.ers.report.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import m2soft.ers.common.config.ConfigManager;
import m2soft.ers.common.util.FileUtil;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Sends the requests a user would to RDServlet in Jetty, with GreenMail as the SMTP server; the
 * dirs are those of src/test/resources/server.properties.
 */
public class RDServletTest {
    private static final String DIR = "target/test-ers/";
    private static Server server;
    private static GreenMail greenMail;
    private static String url;
    // The report held.mrd is sent only once release is counted down.
    private static CountDownLatch requested = new CountDownLatch(1);
    /**
     * Both latches are one-shot, so only one request can be held per run.
     */
    private static CountDownLatch release = new CountDownLatch(1);

    @BeforeClass
    public static void start() throws Exception {
        // GreenMail listens on a fixed port, while Jetty below takes port 0, meaning any free
        // port, which is read back into url.
        greenMail = new GreenMail(new ServerSetup(3125, null, ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(RDServlet.class, "/rdserver");
        context.addServlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                // Tells the cancel test that the viewer is now waiting on this response, then
                // holds the reply until release.
                requested.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                response.getOutputStream().write("HELD".getBytes());
            }
        }), "/held.mrd");
        server.setHandler(context);
        server.start();
        url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        FileUtil.checkAndMakeDir(DIR + "mrd");
        FileUtil.checkAndMakeDir(DIR + "run");
        save(DIR + "mrd/sales.mrd", "SALES");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        greenMail.stop();
    }

    @Test
    public void print() throws Exception {
        // rdid p1 names the output p1.prn in the report dir, and file_r_path is just that name.
        assertEquals("1|p1.prn", request("handler", "print", "mrd_path", "sales.mrd", "rdid", "p1"));
        assertEquals("SALES", load(DIR + "report/p1.prn"));
    }

    @Test
    public void printFromCache() throws Exception {
        // The cast works because the config is a shared Properties object, so setting cache.use
        // here changes what CacheManager reads on the next request.
        Properties config = (Properties) ConfigManager.getConfig("server");
        config.setProperty("cache.use", "true");
        try {
            save(DIR + "mrd/cached.mrd", "FIRST");
            // A print that fills the cache answers with an empty path.
            assertEquals("1|", request("handler", "print", "mrd_path", "cached.mrd", "param", "a", "rdid", "k1"));
            // The same mrd_path and param give the same cache key, so the second print is expected
            // to deliver the cached first content, not the changed file, and to be named after k1
            // from the cached request.
            save(DIR + "mrd/cached.mrd", "CHANGED");
            assertEquals("1|k1.prn", request("handler", "print", "mrd_path", "cached.mrd", "param", "a", "rdid", "k2"));
            assertEquals("FIRST", load(DIR + "report/k1.prn"));
            assertFalse(new File(DIR + "mrd/k1.mrr").exists());
        } finally {
            // Restored in finally, so that other tests print uncached in whatever order JUnit runs
            // them.
            config.setProperty("cache.use", "false");
        }
    }

    @Test
    public void cancel() throws Exception {
        // The print blocks on /held.mrd, so it runs on another thread while this one sends the
        // cancel.
        Future<String> print = Executors.newSingleThreadExecutor().submit(new Callable<String>() {
            public String call() throws Exception {
                return request("handler", "print", "mrd_path", url + "/held.mrd", "rdid", "c1");
            }
        });
        // Once the held report is requested, the handler is already registered under c1 in
        // RDServlet's running map, so the cancel cannot arrive too early.
        requested.await();
        request("cancel", "c1");
        // After release, the viewer's copy loop reads the first bytes, sees the cancel flag and
        // fails with "Request cancelled.", which the handler writes as the 0| answer.
        release.countDown();
        assertEquals("0|Request cancelled.", print.get());
    }

    @Test
    public void mail() throws Exception {
        save(DIR + "run/notes.txt", "NOTES");
        // The trailing semicolon in mail_to is expected to add no empty recipient; mail_attach
        // takes the form name<path>.
        assertEquals("1|m1.pdf", request("handler", "mail", "mrd_path", "sales.mrd", "export_type", "pdf",
                "rdid", "m1", "mail_from", "ers@ers.test", "mail_to", "to@mail.test;", "mail_cc", "cc@mail.test",
                "mail_bcc", "bcc@mail.test", "mail_subject", "Sales", "mail_msg", "<p>Hi</p>",
                "mail_attach", "notes.txt<" + DIR + "run/notes.txt>"));
        MimeMessage[] messages = greenMail.getReceivedMessagesForDomain("mail.test");
        // GreenMail stores one copy per recipient, so the to, cc and bcc recipients give 3
        // messages.
        assertEquals(3, messages.length);
        String mail = GreenMailUtil.getWholeMessage(messages[0]);
        assertTrue(mail.contains("<p>Hi</p>"));
        assertTrue(mail.contains("filename=m1.pdf"));
        assertTrue(mail.contains("SALES"));
        assertTrue(mail.contains("filename=notes.txt"));
    }

    @Test
    public void fax() throws Exception {
        assertEquals("1|f1.tif", request("handler", "fax", "mrd_path", "sales.mrd", "rdid", "f1"));
        assertEquals("SALES", load(DIR + "fax/f1.tif"));
    }

    @Test
    public void mailRptSrv() throws Exception {
        save(DIR + "run/r6.pdf", "PDF");
        save(DIR + "run/r6.xls", "XLS");
        // The numbered parameters make three export entries, so RDServlet runs three handlers and
        // only the third answers, with "1|" because no file_r_path is set. Each entry is expected
        // to take from file_a_path the file of its export_type; entry 2 names its attachment
        // sales, with no extension.
        assertEquals("1|", request("handler", "mail.rptsrv", "rdid", "r6",
                "file_a_path", DIR + "run/r6.pdf;" + DIR + "run/r6.xls",
                "export_type.0", "pdf", "export_name.0", "sales.pdf", "mail_from.0", "ers@ers.test", "mail_to.0", "a@pdf.test",
                "export_type.1", "xls", "export_name.1", "sales.xls", "mail_from.1", "ers@ers.test", "mail_to.1", "b@xls.test",
                "export_type.2", "pdf", "export_name.2", "sales", "mail_from.2", "ers@ers.test", "mail_to.2", "c@noext.test"));
        String pdfMail = GreenMailUtil.getWholeMessage(greenMail.getReceivedMessagesForDomain("pdf.test")[0]);
        String xlsMail = GreenMailUtil.getWholeMessage(greenMail.getReceivedMessagesForDomain("xls.test")[0]);
        assertTrue(pdfMail.contains("filename=sales.pdf") && pdfMail.contains("PDF") && !pdfMail.contains("XLS"));
        assertTrue(xlsMail.contains("filename=sales.xls") && xlsMail.contains("XLS"));
        assertTrue(GreenMailUtil.getWholeMessage(greenMail.getReceivedMessagesForDomain("noext.test")[0]).contains("filename=sales"));
    }

    @Test
    public void faxRptSrvRenamesSeveralFilesKeepingTheirSuffix() throws Exception {
        save(DIR + "run/r7_1.tif", "PAGE1");
        save(DIR + "run/r7_2.tif", "PAGE2");
        // file_a_path mixes two .tif pages with a .pdf; the pages are expected in the fax dir
        // under export_name with their _1 and _2 suffixes kept, and the .pdf left out.
        assertEquals("1|", request("handler", "fax.rptsrv", "rdid", "r7", "export_name.0", "weekly.tif",
                "file_a_path", DIR + "run/r7_1.tif;" + DIR + "run/r7.pdf;" + DIR + "run/r7_2.tif"));
        assertEquals("PAGE1", load(DIR + "fax/weekly_1.tif"));
        assertEquals("PAGE2", load(DIR + "fax/weekly_2.tif"));
        assertEquals("1|", request("handler", "fax.rptsrv", "rdid", "r7", "export_name.0", "monthly",
                "file_a_path", DIR + "run/r7_1.tif;" + DIR + "run/r7_2.tif"));
        assertEquals("PAGE2", load(DIR + "fax/monthly_2.tif"));
    }

    @Test
    public void printRefusesFileProtocol() throws Exception {
        // No rdid is sent, so RDServlet makes one; the file protocol is refused with a 0| answer.
        assertEquals("0|'File' protocols cannot be used for printing request.",
                request("handler", "print", "mrd_path", "sales.mrd", "protocol", "file"));
    }

    @Test
    public void mailRefusesBadRequests() throws Exception {
        // Without mail_from the handler fails, reporting from as null; an attachment with no
        // <path> part is refused; neither request sends mail.
        assertEquals("0|not exist from:null", request("handler", "mail", "no_export", "Y", "mail_to", "x@bad.test"));
        assertEquals("0|does not match string format: ATTACH_NAME<FILE_PATH>: notes.txt",
                request("handler", "mail", "no_export", "Y", "mail_from", "ers@ers.test", "mail_to", "x@bad.test",
                        "mail_attach", "notes.txt"));
        assertEquals(0, greenMail.getReceivedMessagesForDomain("bad.test").length);
    }

    @Test
    public void mailWithoutExport() throws Exception {
        save(DIR + "run/given.pdf", "GIVEN");
        save(DIR + "run/body.html", "<b>From file</b>");
        // no_export Y sends the given file_a_path as it is, and a file: URL in mail_msg supplies
        // the body from that file.
        assertEquals("1|", request("handler", "mail", "no_export", "Y", "file_a_path", DIR + "run/given.pdf",
                "mail_from", "ers@ers.test", "mail_to", "x@given.test", "mail_msg", "file://" + DIR + "run/body.html"));
        String mail = GreenMailUtil.getWholeMessage(greenMail.getReceivedMessagesForDomain("given.test")[0]);
        assertTrue(mail.contains("<b>From file</b>") && mail.contains("filename=given.pdf") && mail.contains("GIVEN"));

        String mrdUrl = new File(DIR + "mrd/sales.mrd").toURI().toString();
        assertEquals("1|", request("handler", "mail", "no_export", "repository", "mrd_path", mrdUrl, "rdid", "m3",
                "mail_from", "ers@ers.test", "mail_to", "x@repository.test"));
        mail = GreenMailUtil.getWholeMessage(greenMail.getReceivedMessagesForDomain("repository.test")[0]);
        assertTrue(mail.contains("filename=sales.mrd") && mail.contains("SALES"));
        assertFalse(new File(System.getProperty("java.io.tmpdir"), "~epsm3").exists());
    }

    @Test
    public void rptSrvRefusesMissingFiles() throws Exception {
        // Without an export type, entry 0 is refused. With type xls only a .pdf path exists, so
        // the source is not found, and the fax handler likewise finds no .tif.
        assertEquals("0|ExportType is null.", request("handler", "mail.rptsrv", "file_a_path", DIR + "run/r6.pdf",
                "export_name.0", "sales.pdf"));
        assertEquals("0|Source File Not Found.", request("handler", "mail.rptsrv", "file_a_path", DIR + "run/r6.pdf",
                "export_type.0", "xls"));
        assertEquals("0|Source File Not Found.", request("handler", "fax.rptsrv", "file_a_path", DIR + "run/r6.pdf",
                "export_name.0", "weekly.tif"));
    }

    /**
     * params are name, value pairs, and only the values are URL-encoded; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String request(String... params) throws IOException {
        StringBuilder query = new StringBuilder(url + "/rdserver");
        for (int i = 0; i < params.length; i += 2) {
            query.append(i == 0 ? "?" : "&").append(params[i]).append("=").append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        // The "\\A" delimiter makes next() return the whole body; an empty body, as a cancel
        // gives, returns "".
        Scanner scanner = new Scanner(new URL(query.toString()).openStream(), "UTF-8").useDelimiter("\\A");
        try {
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            scanner.close();
        }
    }

    private static void save(String path, String content) throws IOException {
        FileUtil.saveBytes(new File(path), content.getBytes("UTF-8"), false);
    }

    private static String load(String path) throws IOException {
        return FileUtil.loadString(path, "UTF-8");
    }
}
