package runner;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

class GUI {
    static final String CHECKBOX_PANEL_TITLE = "Select Suite(s)";
    static final String EXECUTE = "Execute";
    static final String FRAME_TITLE = "Select Suite(s) to Execute";
    static final String SELECT_ALL = "Select All";
    static final String DESELECT_ALL = "Deselect All";
    static final String SELECT_SUITES_MESSAGE = "Please select suite(s) to execute.";
    JFrame frame;

    /**
     * 1. Creates checkboxesPanel which lists all the suites 2. Creates the reverse order panel and the button panel
     * 3. Launches the Application with Suite selection window holding the above panels.
     */
    public void launchAppAndSelectSuites(Map<String, String> allSuites) {
        JPanel suiteSelectionPanel = createCheckboxesPanel(CHECKBOX_PANEL_TITLE, allSuites);
        JPanel reverseOrderPanel = createReverseOrderPanel();
        JPanel executeButtonPanel = createExecuteButtonPanel(suiteSelectionPanel, reverseOrderPanel);
        // Width is the wider of the suite and reverse-order panels plus 20 px margin; the button
        // panel is not measured, so a narrow suite list can crop the buttons.
        int frameWidth = (int) (Math.max(suiteSelectionPanel.getPreferredSize().getWidth(),
                reverseOrderPanel.getPreferredSize().getWidth()) + 20);
        // Height sums all three stacked panels plus 20 px, since the frame is made non-resizable
        // and must fit them exactly.
        int frameHeight = (int) (suiteSelectionPanel.getPreferredSize().getHeight() + executeButtonPanel.getPreferredSize().getHeight()
                + reverseOrderPanel.getPreferredSize().getHeight() + 20);
        frame = createFrame(frameWidth, frameHeight);
        frame.add(suiteSelectionPanel, BorderLayout.NORTH);
        frame.add(reverseOrderPanel, BorderLayout.CENTER);
        frame.add(executeButtonPanel, BorderLayout.SOUTH);
        frame.setVisible(true);
        Runner.LOGGER.log(Level.INFO, "Suite Selection and Execute button panels are added to frame");
    }

    public void logConfigErrorMessage() {
        // No selection frame exists when no suites were found, so the message has no parent and
        // the JVM ends once it is closed.
        JOptionPane.showMessageDialog(null, new StringBuilder("Make sure that jar file is located at Project root folder. Current Path is: ")
                .append(Paths.get("").toAbsolutePath()).toString());
    }

    /**
     * 1.Creates button panel placed at the south of frame
     * 2. Creates buttons and add them to panel
     *
     * @return JPanel panel
     */
    private JPanel createExecuteButtonPanel(JPanel suiteContent, JPanel reverseOrderPanel) {
        JPanel panel = new JPanel();

        JButton selectAll = new JButton(SELECT_ALL);
        selectAll.setFont(selectAll.getFont().deriveFont(Font.PLAIN));
        selectAll.addActionListener(event -> selectDeselectActionListener(suiteContent, true));

        JButton deselectAll = new JButton(DESELECT_ALL);
        deselectAll.setFont(deselectAll.getFont().deriveFont(Font.PLAIN));
        deselectAll.addActionListener(event -> selectDeselectActionListener(suiteContent, false));

        JButton createXmlAndRun = new JButton(EXECUTE);
        createXmlAndRun.addActionListener(event -> executeButtonActionListener(suiteContent, reverseOrderPanel));

        /**Button Panel details*/
        panel.setLayout(new GridLayout(0, 3, 10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(selectAll);
        panel.add(deselectAll);
        panel.add(createXmlAndRun);
        Runner.LOGGER.log(Level.INFO, "Execute button panel created");
        return panel;
    }

    private JPanel createReverseOrderPanel() {
        JPanel panel = new JPanel();
        JCheckBox cb = new JCheckBox("To execute the selected suites in reverse order [Z-A]. Default [A-Z].");
        /**CheckBox Panel details*/
        panel.setLayout(new GridLayout(0, 1, 10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(cb);
        Runner.LOGGER.log(Level.INFO, "Reverse order panel created");
        return panel;
    }

    /**
     * 1. Finds checkboxes which are selected
     * 2. Sorts the selected suites according to the reverse order checkbox
     * 3. Creates xml file with selected test classes mapping
     * 4. Triggers Runtime.exec with mvn cmd to run xml file.
     * 5. Brings the window back with the error if 3 or 4 fails.
     */
    private void executeButtonActionListener(JPanel suiteContent, JPanel reverseOrderPanel) {
        // TreeMap keeps selected suites in A-Z name order, which is the default run order written
        // to the XML.
        Map<String, String> suitesToAdd = new TreeMap<>();
        for (Component component : suiteContent.getComponents()) {
            if (component instanceof JCheckBox) {
                JCheckBox jcb = (JCheckBox) component;
                if (jcb.isSelected()) {
                    // The "classpath" client property is set for every checkbox in
                    // createCheckboxesPanel; a checkbox added without it would throw here. Keys
                    // are the visible suite names, so equal names collapse into one entry.
                    suitesToAdd.put(jcb.getText(), jcb.getClientProperty("classpath").toString());
                }
            }
        }
        // An empty selection only shows a prompt; no XML is written and the frame stays open.
        if (suitesToAdd.isEmpty()) {
            JOptionPane.showMessageDialog(frame, SELECT_SUITES_MESSAGE);
        } else {
            // The frame is disposed before the XML is written and mvn started; if either fails, the
            // window comes back with the error.
            frame.dispose();
            Runner xmlCreator = new Runner();
            boolean reverseOrder = checkReverseOrder(reverseOrderPanel);
            suitesToAdd = sortSuites(suitesToAdd, reverseOrder);
            try {
                xmlCreator.createTextXML(suitesToAdd);
                // Builds a Windows cmd line: /K keeps the console open, and "start" runs mvn in a
                // new window pointed at the run.xml just written under the working directory.
                String command = new StringBuilder("cmd /K cd ").append(Runner.QC_PROJECT_PATH).append(" &&")
                        .append(" start mvn test -Dthreads=1").append(" -Dfile=")
                        .append(Runner.XML_FILE_NAME).toString();
                Runtime.getRuntime().exec(command);//Triggers mvn test command
                Runner.LOGGER.log(Level.INFO,
                        new StringBuilder("Execution started for suites: ")
                                .append(suitesToAdd.toString())
                                .toString());
            } catch (IOException ioe) {
                Runner.LOGGER.log(Level.SEVERE, ioe.getMessage());
                frame.setVisible(true);
                JOptionPane.showMessageDialog(frame, ioe.getMessage());
            }
        }
    }

    private Map<String, String> sortSuites(Map<String, String> suitesToAdd, boolean reverseOrder) {
        if (reverseOrder) {
            // Copies into a TreeMap with reversed comparator, so iteration and the generated XML
            // list suites Z-A; the A-Z map is left as is.
            Map<String, String> reverseSortedMap = new TreeMap<>(Collections.reverseOrder());
            reverseSortedMap.putAll(suitesToAdd);
            suitesToAdd = reverseSortedMap;
        }
        Runner.LOGGER.log(Level.INFO, suitesToAdd.toString());
        return suitesToAdd;
    }

    private boolean checkReverseOrder(JPanel reverseOrderPanel) {
        // Reads only the first component, so the reverse-order checkbox must stay the first child
        // added to this panel; adding anything before it breaks the cast.
        return ((JCheckBox) reverseOrderPanel.getComponents()[0]).isSelected();
    }

    /**
     * 1. Selects or deselects all the checkboxes which are listed by getting list of components from parent panel
     */
    private void selectDeselectActionListener(JPanel suiteContent, boolean selectAll) {
        for (Component component : suiteContent.getComponents()) {
            if (component instanceof JCheckBox) {
                JCheckBox jcb = (JCheckBox) component;
                jcb.setSelected(selectAll);
            }
        }
    }

    /**
     * 1. Creates a checkbox item for each suite 2. Puts the test class path in checkboxItem object 3. Adds
     * checkboxItem in Panel and sets Panel details.
     *
     * @return JPanel panel
     */
    private JPanel createCheckboxesPanel(String panelTitle, Map<String, String> allSuites) {
        JPanel panel = new JPanel();
        /**For CheckBox details*/
        panel.setLayout(new GridLayout(0, 2));
        JCheckBox cb;
        for (String suiteName : allSuites.keySet()) {
            cb = new JCheckBox(suiteName);
            cb.setAlignmentX(Component.LEFT_ALIGNMENT);
            cb.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
            cb.putClientProperty("classpath", allSuites.get(suiteName));
            panel.add(cb);
        }
        /**Panel details*/
        panel.setBorder(BorderFactory.createTitledBorder(panelTitle));
        Runner.LOGGER.log(Level.INFO, "Select Suite(s) panel created");
        return panel;
    }

    /**
     * 1. Create Frame object 2. Sets the title of the frame 3.Sets the screen dimension, size and default close action
     *
     * @return the created frame
     */
    private JFrame createFrame(int frameWidth, int frameHeight) {
        frame = new JFrame(FRAME_TITLE);
        // Closing the selection window ends the JVM; Execute uses dispose instead so the started
        // mvn process is launched first.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(frameWidth, frameHeight);
        frame.setResizable(false);
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the frame, e.g. a 1920x1080 screen and a 400x300 frame give location (760, 390).
        frame.setLocation(dim.width / 2 - frame.getSize().width / 2,
                dim.height / 2 - frame.getSize().height / 2);
        // The frame is already visible here, before the panels are added; launchAppAndSelectSuites
        // shows it again after adding them.
        frame.setVisible(true);
        Runner.LOGGER.log(Level.INFO, "Frame container created");
        return frame;
    }
}
