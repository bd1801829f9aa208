/*
 * A Swing applet with a file list, Browse and Upload buttons, a progress bar and a status label,
 * all laid out with absolute positions. Browse fills fileList from a multi-select file chooser.
 * Upload starts an UploadThread with a fixed URL, a 500000-byte limit and an empty path, and while
 * that thread runs the same button reads CANCEL and interrupts it. PutFile is a separate path that
 * posts the first selected file with Apache Commons HttpClient and follows 302 redirects by
 * calling itself; nothing in init calls it.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpClientParams;

public class uploadApplet extends JApplet {

    private JButton btnBrowse = null;
    private JButton btnUpload = null;
    private JTextArea area;
    private JProgressBar bar;
    private JFrame frame;
    /**
     * Starts empty, so it is not null before the first Browse.
     */
    private File[] fileArray = new File[0];
    /**
     * Kept so that a CANCEL press can interrupt the running upload.
     */
    private UploadThread th;
    private JLabel status;
    private JLabel helpText;
    /**
     * Null until a Browse is approved, and Upload is enabled only at that point.
     */
    private ArrayList<File> fileList;
    // How many redirects deep the running PutFile call is.
    private int redirects;

    @Override
    public void init() {

        super.resize(550, 100);

        btnBrowse = new JButton("Browse");
        btnBrowse.setBounds(300, 7, 85, 22);
        btnUpload = new JButton("UPLOAD");
        btnUpload.setBounds(400, 7, 85, 22);
        btnUpload.setEnabled(false);

        bar = new JProgressBar();
        bar.setBounds(300, 52, 175, 15);
        bar.setVisible(false);
        bar.setStringPainted(true);

        area = new JTextArea("", 6, 20);
        area.setBounds(5, 7, 285, 85);
        area.setEditable(false);
        area.setLineWrap(true);

        JScrollPane pane = new JScrollPane(area);
        pane.setBounds(5, 7, 285, 85);

        // With a null layout, each component's place comes only from its setBounds call.
        setLayout(null);

        status = new JLabel("Label");
        helpText = new JLabel("* Hold CTRL22 key to select multiple files");
        helpText.setBounds(300, 75, 250, 15);
        helpText.setVisible(true);
        // status and helpText use the same bounds; status starts hidden, and the upload thread
        // shows it.
        status.setBounds(300, 75, 250, 15);
        status.setVisible(false);

        add(status);
        add(btnBrowse);
        add(btnUpload);
        add(bar);
        add(pane);
        add(helpText);

        class ButtonHandler implements ActionListener {

            public void actionPerformed(ActionEvent event) {

                if (event.getSource() == btnBrowse) {

                    status.setText("");
                    JFileChooser files = new JFileChooser();
                    files.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    files.setMultiSelectionEnabled(true);

                    int result = files.showOpenDialog(frame);

                    // Only approve accepts the selection; cancel and an error clear it. The list is
                    // rebuilt, but the text area keeps earlier names.
                    if (result == JFileChooser.APPROVE_OPTION) {

                        helpText.setVisible(false);
                        btnUpload.setEnabled(true);
                        fileArray = files.getSelectedFiles();
                        fileList = new ArrayList<File>();
                        for (int x = 0; x < fileArray.length; x++) {

                            area.setText(area.getText() + fileArray[x].getName() + "\n");
                            fileList.add(fileArray[x]);

                        }
                        status.setText("");
                    } else {
                        btnUpload.setEnabled(false);
                        area.setText("");
                        helpText.setVisible(true);

                    }
                } else if (event.getSource() == btnUpload) {

                    // The label shows the state: CANCEL while an UploadThread runs, as set by that
                    // thread's run method.
                    if (btnUpload.getText() == "CANCEL") {

                        // The thread sees the interrupt at its next buffer check. The controls are
                        // reset here at once, and the thread's finally block sets the same state
                        // again when it stops.
                        th.interrupt();
                        btnUpload.setText("UPLOAD");
                        btnUpload.setEnabled(false);
                        btnBrowse.setEnabled(true);
                        status.setText("UPLOAD Canceled.");
                        area.setText("");

                    } else {

                        // UploadThread posts every chosen file off the event thread. The bar is shown
                        // before it starts, so the thread's hiding it at the end is not undone.
                        bar.setValue(0);
                        bar.setVisible(true);
                        try {
                            // 500000 is the byte limit above which UploadThread splits a file, and
                            // the empty path goes into the query of piece requests.
                            th = new UploadThread(new URL("http://www.upload-host.example/support/login_nav/admin.aspx"),
                                    bar, btnBrowse, btnUpload, status, 500000, fileList, "");
                            th.start();
                        } catch (IOException e) {
                            // MalformedURLException from the URL constructor is an IOException; in
                            // that case the thread is not started.
                            e.printStackTrace();
                        }

                    }
                }
            }
        }

        ButtonHandler handler = new ButtonHandler();
        btnBrowse.addActionListener(handler);
        btnUpload.addActionListener(handler);
        
        
    }
    
    /**
     * Posts the first selected file as part "userfile" together with the form field ca=upload. A
     * 302 is retried at its Location, taken relative to host + target, up to HttpClient's redirect
     * limit; a 302 without a Location, or past the limit, is a failure.
     */
    public void PutFile(String host, String target) {
        area.append("Connecting out to: " + host + target + "\n");                                        
        HttpClient client = new HttpClient();
        PostMethod method = new PostMethod(host + target);
        // Sends Expect: 100-continue, so the server can answer before the file body goes out.
        method.getParams().setBooleanParameter("http.protocol.expect-continue", true);

        try {

            // Needs a non-empty fileList, and only its first file is sent.
            Part[] parts = {
                new FilePart("userfile", fileList.get(0)),
                new StringPart("ca", "upload")
            };

            MultipartRequestEntity mre = new MultipartRequestEntity(parts, method.getParams());
            method.setRequestEntity(mre);

            // Only 200 counts as success below; other 2xx codes take the failure branch.
            int statusCode = client.executeMethod(method);
            if (statusCode == HttpStatus.SC_OK) {
                area.append("Status: " + statusCode);

            } else if (statusCode == HttpStatus.SC_MOVED_TEMPORARILY && method.getResponseHeader("location") != null
                    && redirects < client.getParams().getIntParameter(HttpClientParams.MAX_REDIRECTS, 100)) {
                // follow the redirect
                Header h = method.getResponseHeader("location");
                // Released before the recursive call, so this connection is not held while the
                // next request runs; the finally block releases it again.
                method.releaseConnection();
                // A relative Location resolves against the current URL. For example, target
                // "/a/up" with a Location of "b" gives target "/a/b" on the same host, which is
                // then split back into host and target.
                URL next = new URL(new URL(host + target), h.getValue());
                // redirects tracks the nesting depth and is decremented after the call, so a later
                // PutFile starts from the same count.
                redirects++;
                PutFile(next.getProtocol() + "://" + next.getAuthority(), next.getFile());
                redirects--;
                return;

            } else {

                area.append("Method failed: " + method.getStatusLine() + "\n");


            }

        } catch (HttpException e) {

            // HttpException is an IOException, so it must be caught first to get its own message.
            area.append("Fatal protocol violation: " + e.getMessage() + "\n");
            e.printStackTrace();
            return;

        } catch (IOException e) {

            area.append("Fatal transport error: " + e.getMessage() + "\n");
            e.printStackTrace();

        } finally {
            method.releaseConnection();
        }
    }
}
