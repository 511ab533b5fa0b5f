/*
 * UI tests that drive the runner as a user would: each test creates empty suite files under the
 * scenarios folder, starts Runner.main, finds its window by title, clicks check boxes and buttons,
 * then checks the run.xml it writes and the arguments its command receives. The static paths are
 * shared state across tests. The BeforeEach method wipes them and the AfterEach method disposes
 * every window, so each test sees only its own files and frame. The helpers at the end search the
 * Swing component tree recursively to find boxes, buttons and option panes.
 */
package runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Drives the runner as a user would: Runner.main in the working folder (target/work, see pom.xml), then the
 * window's buttons. The cmd that Execute starts is src/test/cmd/cmd, which writes its arguments to cmd.args.
 */
class RunnerTest {
    /**
     * Folder the runner scans for suites; suites() creates files under its suites/appsuites
     * subfolder.
     */
    static final Path SCENARIOS = Paths.get(Runner.QC_PROJECT_PATH, Runner.SCENARIOS);
    static final Path RUN_XML = Paths.get(Runner.QC_PROJECT_PATH, Runner.XML_FILE_NAME);
    static final Path CMD_ARGS = Paths.get(Runner.QC_PROJECT_PATH, "cmd.args");

    @BeforeEach
    void cleanWorkingFolder() throws IOException {
        if (Files.exists(SCENARIOS)) {
            try (Stream<Path> paths = Files.walk(SCENARIOS)) {
                // Reverse path order puts each child before its parent folder, because a child's
                // path extends its parent's. File::delete cannot remove a non-empty folder, so
                // this order is what lets the whole tree go.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.deleteIfExists(RUN_XML);
        Files.deleteIfExists(CMD_ARGS);
    }

    @AfterEach
    void closeWindows() {
        for (Window window : Window.getWindows()) {
            window.dispose();
        }
    }

    @Test
    void listsEveryJavaFileAsSuiteFromAToZ() throws Exception {
        // notes.txt is not a .java file and must not be listed. The expected list is sorted by
        // simple name (Checkout, Login, Rxjava), not by path. The subfolder cart becomes a package
        // segment in the classpath property.
        suites("Login.java", "cart/Checkout.java", "Rxjava.java", "notes.txt");
        JFrame frame = startRunner();
        assertEquals(GUI.FRAME_TITLE, frame.getTitle());
        List<String> listed = new ArrayList<>();
        for (JCheckBox box : suiteBoxes(frame)) {
            listed.add(box.getText() + "=" + box.getClientProperty("classpath"));
        }
        assertEquals(List.of("Checkout=suites.appsuites.cart.Checkout", "Login=suites.appsuites.Login",
                "Rxjava=suites.appsuites.Rxjava"), listed);
    }

    @Test
    void tellsWhereItRunsWhenNoSuitesAreFound() throws Exception {
        // main runs on its own thread because the message it shows is modal and would block; the
        // test thread polls for it instead. No scenarios folder exists, since cleanWorkingFolder
        // removed it.
        new Thread(() -> Runner.main(new String[0])).start();
        assertEquals("Make sure that jar file is located at Project root folder. Current Path is: "
                + Runner.QC_PROJECT_PATH, closeMessage());
        // The empty runnable drains events already queued, so any disposal triggered by closing
        // the message has happened before the check.
        EventQueue.invokeAndWait(() -> { });
        // A displayable window would keep the AWT event thread, and with it the JVM, alive after
        // the message.
        assertTrue(Arrays.stream(Window.getWindows()).noneMatch(Window::isDisplayable), "A window keeps the JVM running");
    }

    @Test
    void selectAllAndDeselectAllSetEverySuite() throws Exception {
        suites("A.java", "B.java", "C.java");
        JFrame frame = startRunner();
        button(frame, GUI.SELECT_ALL).doClick();
        assertTrue(suiteBoxes(frame).stream().allMatch(JCheckBox::isSelected));
        button(frame, GUI.DESELECT_ALL).doClick();
        assertTrue(suiteBoxes(frame).stream().noneMatch(JCheckBox::isSelected));
    }

    @Test
    void executeWithNothingTickedPromptsAndKeepsTheWindow() throws Exception {
        suites("A.java");
        JFrame frame = startRunner();
        // Execute with nothing ticked opens a modal prompt, so the click runs off the test thread.
        // join then ensures the handler has returned before the frame and run.xml are checked.
        Thread click = new Thread(button(frame, GUI.EXECUTE)::doClick);
        click.start();
        assertEquals(GUI.SELECT_SUITES_MESSAGE, closeMessage());
        click.join();
        assertTrue(frame.isShowing());
        assertFalse(Files.exists(RUN_XML));
    }

    @Test
    void executeWritesTickedSuitesFromAToZ() throws Exception {
        suites("Alpha.java", "cart/Beta.java", "Gamma.java");
        // Gamma is ticked before Alpha, yet run.xml lists Alpha first. The unticked Beta is
        // absent, and with two suites ticked the suite is named allSuites.
        assertEquals(List.of("allSuites", "Alpha=suites.appsuites.Alpha", "Gamma=suites.appsuites.Gamma"),
                execute(startRunner(), "Gamma", "Alpha"));
        // The command runs asynchronously, so this polls up to 50 times at 100 ms (about 5 s)
        // until cmd.args exists and is non-empty.
        for (int tries = 0; tries < 50 && !(Files.exists(CMD_ARGS) && Files.size(CMD_ARGS) > 0); tries++) {
            Thread.sleep(100);
        }
        assertEquals("/K cd " + Runner.QC_PROJECT_PATH + " && start mvn test -Dthreads=1 -Dfile=run.xml",
                Files.readString(CMD_ARGS).trim());
    }

    @Test
    void executeInReverseOrderWritesTickedSuitesFromZToA() throws Exception {
        suites("Alpha.java", "cart/Beta.java", "Gamma.java");
        JFrame frame = startRunner();
        // The reverse-order box is the one check box without a classpath property; see reverseBox.
        reverseBox(frame).doClick();
        assertEquals(List.of("allSuites", "Beta=suites.appsuites.cart.Beta", "Alpha=suites.appsuites.Alpha"),
                execute(frame, "Alpha", "Beta"));
    }

    @Test
    void executeNamesTheSuiteFileAfterASingleTickedSuite() throws Exception {
        suites("Alpha.java", "Gamma.java");
        // With exactly one suite ticked, the suite element takes that suite's name instead of
        // allSuites.
        assertEquals(List.of("Gamma", "Gamma=suites.appsuites.Gamma"), execute(startRunner(), "Gamma"));
    }

    @Test
    void getStringFillsWildCardsOnlyWhenTheirCountMatchesTheArguments() {
        Runner runner = new Runner();
        assertEquals("<a b>", runner.getString("<%s %s>", "a", "b"));
        // A count mismatch gives an empty string: here 1 wildcard against 2 arguments, and below 2
        // wildcards against 1 argument.
        assertEquals("", runner.getString("<%s>", "a", "b"));
        assertEquals("", runner.getString("<%s %s>", "a"));
    }

    static void suites(String... files) throws IOException {
        for (String file : files) {
            Path path = SCENARIOS.resolve("suites/appsuites").resolve(file);
            Files.createDirectories(path.getParent());
            // createFile throws if the file exists, which is why cleanWorkingFolder runs before
            // each test.
            Files.createFile(path);
        }
    }

    static JFrame startRunner() {
        Runner.main(new String[0]);
        // There is no waiting here: the frame must already be showing when main returns, or the
        // test fails. Frames disposed by earlier tests are not showing, so they are skipped.
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing() && GUI.FRAME_TITLE.equals(frame.getTitle())) {
                return (JFrame) frame;
            }
        }
        // fail always throws; its generic return type only lets it stand as the return value.
        return fail("No suite selection window");
    }

    /** Ticks the named suites, presses Execute and gives the suite name, then test=class of each test in run.xml. */
    static List<String> execute(JFrame frame, String... suiteNames) throws Exception {
        for (String suiteName : suiteNames) {
            // doClick toggles the box, so naming a suite twice would untick it. get() throws if no
            // box has that name.
            suiteBoxes(frame).stream().filter(box -> box.getText().equals(suiteName)).findFirst().get().doClick();
        }
        button(frame, GUI.EXECUTE).doClick();
        // A successful Execute disposes the suite window before run.xml is read.
        assertFalse(frame.isDisplayable());
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // This Xerces feature stops the parser from fetching an external DTD that run.xml may
        // declare.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Element suite = factory.newDocumentBuilder().parse(RUN_XML.toFile()).getDocumentElement();
        List<String> names = new ArrayList<>(List.of(suite.getAttribute("name")));
        NodeList tests = suite.getElementsByTagName("test");
        for (int i = 0; i < tests.getLength(); i++) {
            Element test = (Element) tests.item(i);
            // Only the first class element of each test is read.
            Element testClass = (Element) test.getElementsByTagName("class").item(0);
            names.add(test.getAttribute("name") + "=" + testClass.getAttribute("name"));
        }
        return names;
    }

    /** Waits for the modal message, closes it and gives its text. */
    static String closeMessage() throws InterruptedException {
        // Polls up to 100 times at 100 ms (about 10 s) for the dialog to appear.
        for (int tries = 0; tries < 100; tries++) {
            for (Window window : Window.getWindows()) {
                List<JOptionPane> panes = components(window, JOptionPane.class);
                if (window instanceof JDialog && window.isShowing() && !panes.isEmpty()) {
                    // Disposing the modal dialog unblocks the thread that opened it, such as the
                    // one in Runner.main or the Execute click.
                    window.dispose();
                    return panes.get(0).getMessage().toString();
                }
            }
            Thread.sleep(100);
        }
        return fail("No message shown");
    }

    static List<JCheckBox> suiteBoxes(Container frame) {
        // Suite boxes are told apart from the reverse-order box by their classpath client
        // property.
        return components(frame, JCheckBox.class).stream()
                .filter(box -> box.getClientProperty("classpath") != null).toList();
    }

    static JCheckBox reverseBox(Container frame) {
        return components(frame, JCheckBox.class).stream()
                .filter(box -> box.getClientProperty("classpath") == null).findFirst().get();
    }

    static JButton button(Container frame, String text) {
        return components(frame, JButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().get();
    }

    /**
     * Depth-first: each component is added before its descendants, and siblings keep container
     * order. Recursion is needed because a JFrame's direct child is its root pane, not the boxes
     * and buttons.
     */
    static <T> List<T> components(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(components((Container) component, type));
            }
        }
        return found;
    }
}
