package runner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class acts like an Entry point to the application. It fetches the test classes from the suites folder relative
 * to the jar file location. listAllFiles() lists the Java files inside that folder and createTextXML(suites map)
 * writes them into the run xml file.
 *
 */

public class Runner {
    static final String PROP_FILE_NAME = "config.properties";
    static final String XML_FILE_NAME = "run.xml";
    static final Logger LOGGER = Logger.getLogger(Runner.class.getName());
    static final String DEFAULT_SUITE_NAME = "allSuites";
    static final String QC_PROJECT_PATH = Paths.get("").toAbsolutePath().toString();
    static final String SCENARIOS = "scenarios";

    public static void main(String args[]) {
        LOGGER.setLevel(Level.INFO);
        Runner runnerObj = new Runner();
        Map<String, String> allSuites = runnerObj.getAllSuites();
        GUI gui = new GUI();
        if (allSuites.isEmpty()) {
            gui.logConfigErrorMessage();
        } else {
            gui.launchAppAndSelectSuites(allSuites);
        }
    }

    private Map<String, String> getAllSuites() {
        Map<String, String> allSuitesMap = new TreeMap<>();
        Path appSuitesFolder = Paths.get(QC_PROJECT_PATH, SCENARIOS, "suites/appsuites");
        File dir = new File(appSuitesFolder.toString());
        if (!dir.exists()) {
            LOGGER.log(Level.INFO, "Jar file is not at project folder or config failure.");
        } else {
            listAllFiles(allSuitesMap, dir.toString());
            LOGGER.log(Level.INFO, new StringBuilder("Suites Map created. Values are: ").append(allSuitesMap.toString()).toString());
        }
        return allSuitesMap;
    }

    /**
     * Reads the files, filters '.java' files and fetch the path of it with file name
     */
    public void listAllFiles(Map<String, String> testClassMap, String path) {
        File root = new File(path);
        File[] list = root.listFiles();
        // listFiles returns null for unreadable or non-directory paths, which yields no entries
        // rather than an exception.
        if (list != null) {
            for (File f : list) {
                if (f.isDirectory()) {
                    listAllFiles(testClassMap, f.getAbsolutePath());
                } else if (f.getName().endsWith(".java")) {
                    String fileName = f.getName().replace(".java", "");
                    // The path is made relative to the scenarios folder and slashes become dots,
                    // e.g. scenarios/suites/appsuites/Login.java gives "suites.appsuites.Login".
                    String relativeFilePath = Paths.get(QC_PROJECT_PATH, SCENARIOS)
                            .toFile().toURI().relativize(f.toURI()).getPath();
                    relativeFilePath = relativeFilePath.replace(".java", "");
                    relativeFilePath = relativeFilePath.replace("/", ".");
                    // Keys are bare file names, so classes with the same name in different
                    // subfolders overwrite each other; the last one listed wins.
                    testClassMap.put(fileName, relativeFilePath);
                }
            }
        }
    }

    /**
     * Xml Structure: <?xml version="1.0" encoding="UTF-8"?> <!DOCTYPE suite SYSTEM
     * "http://testng.org/testng-1.0.dtd"> <suite name="Suite"> <test name="testName"> <classes> <class
     * name="qualifiedClassName"/> </classes> </test> <test name="testName"> <classes> <class
     * name="qualifiedClassName"/> </classes> </test> </suite>
     */
    public void createTextXML(Map<String, String> allSuitesMap) throws IOException {
        String xmlHeader = """
                <?xml version="1.0" encoding="UTF-8"?>
                <!DOCTYPE suite SYSTEM "http://testng.org/testng-1.0.dtd">
                """;
        String suiteTag = "<suite name=\"%s\">\n%s</suite>";
        String testTag = "\t<test name=\"%s\">\n\t\t<classes>\n\t\t\t<class name=\"%s\"/>\n\t\t</classes>\n\t</test>\n\n";
        Path path = Paths.get(QC_PROJECT_PATH, XML_FILE_NAME);
        File txtFile = new File(path.toString());
        // false truncates any existing run.xml so each run holds only the current selection; write
        // errors are passed on, so mvn is not started with a stale or missing file.
        try (FileWriter fr = new FileWriter(txtFile, false)) {
            String testStrings = "";

            for (Map.Entry<String, String> entry : allSuitesMap.entrySet()) {
                testStrings += getString(testTag, entry.getKey(), entry.getValue());
            }
            String suiteName = DEFAULT_SUITE_NAME;
            // A single selected suite names the whole suite after itself; otherwise the default
            // name is used.
            if (allSuitesMap.size() == 1) {
                suiteName = allSuitesMap.keySet().stream().findFirst().get();
            }
            String suiteString = getString(suiteTag, suiteName, testStrings);
            fr.write(new StringBuilder(xmlHeader).append(suiteString).toString());
        } catch (IOException e) {
            LOGGER.log(Level.INFO, e.getMessage());
            throw e;
        }
    }

    /**
     * This method replaces wild cards in string after validating the original string pattern
     * @param originalString -- Original String to iterate upon with wild cards
     * @param strReplace -- Array of string arguments to replace in original string with wild card
     * @return -- Formatted string if original string pattern validation successful
     */
    public String getString(String originalString, String... strReplace) {
        String replacedString = "";
        int countOfStringArguments = strReplace.length;
        try {
            // Each "%s" is two characters, so the length drop divided by 2 counts placeholders,
            // e.g. suiteTag has 2.
            int wildCardCount = (originalString.length() - originalString.replace("%s", "").length()) / 2;
            // A count mismatch or format error returns an empty string instead of throwing, so
            // callers can silently write empty fragments.
            if (wildCardCount == countOfStringArguments) {
                replacedString = String.format(originalString, strReplace);
            } else {
                LOGGER.log(Level.INFO, "No of wild cards and No of strings passed in argument is not matched");
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred while getting String");
        }
        return replacedString;
    }
}
