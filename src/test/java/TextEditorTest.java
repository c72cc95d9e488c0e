/*
 * JUnit tests that launch the editor through TextEditor.main and drive its Swing window the way a
 * user would, then check the pane's text, the frame's title and the files in a temporary
 * directory. start records the new frame in a shared field, and press, pane and the other helpers
 * search that frame or the showing dialog by walking the component tree. Every UI change runs on
 * the event dispatch thread, and flush waits until queued events are processed. The print test
 * also needs the print dialog's default choice to write a PDF under the user's home directory, and
 * it uses the lpstat and pdftotext commands.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the editor as main builds it: menu items and buttons are clicked, dialogs answered. */
class TextEditorTest {
    /**
     * JUnit gives each test a fresh empty directory, so files written or chosen in one test never
     * reach another.
     */
    @TempDir
    Path dir;
    /**
     * Holds the frame opened by the latest start call; later calls replace it, and earlier frames
     * stay open until closeWindows runs.
     */
    private Frame frame;

    @AfterEach
    void closeWindows() throws Exception {
        // Disposes every window, dialogs included, so nothing left open by a failed step can be
        // found by the next test's dialog or frame lookups.
        onEdt(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
    }

    @Test
    void startOpensGivenFileAndReportsOneThatCannotBeRead() throws Exception {
        start(write("list.word", "Ala ma kota\nDruga linia").toString());
        assertShown("Ala ma kota\nDruga linia", "Literka - list.word");

        // A path to a missing file opens an empty editor and shows no error.
        start(dir.resolve("brak.word").toString());
        assertNull(showingDialog());
        assertShown("", "Literka - Edytor tekstu");

        // A directory cannot be read as a file, so this path must produce the read error while the
        // frame stays usable.
        start(dir.toString());
        closeError("Blad podczas otwierania pliku: ");
        assertTrue(frame.isVisible());
        assertShown("", "Literka - Edytor tekstu");
    }

    @Test
    void newEmptiesPaneAndNextSaveAsksForName() throws Exception {
        Path old = write("stary.word", "stary tekst");
        start(old.toString());
        press("Nowy");
        assertShown("", "Literka - Edytor tekstu");

        setText("nowy tekst");
        press("Zapisz");
        // Nowy dropped the link to stary.word, so Zapisz must ask for a name and leave the old
        // file untouched.
        choose(dir.resolve("nowy.word").toFile());
        assertEquals("nowy tekst", Files.readString(dir.resolve("nowy.word")));
        assertEquals("stary tekst", Files.readString(old));
    }

    @Test
    void openReadsChosenFileAndKeepsTextWhenItCannot() throws Exception {
        start();
        press("Otworz");
        choose(write("list.word", "z pliku").toFile());
        assertShown("z pliku", "Literka - list.word");

        press("Otworz");
        choose(dir.resolve("brak.word").toFile());
        closeError("Blad podczas otwierania pliku: ");
        assertShown("z pliku", "Literka - list.word");
    }

    @Test
    void saveAsAddsExtensionUnlessPresentAndReportsFailure() throws Exception {
        start();
        setText("tresc");
        press("Zapisz jako");
        choose(dir.resolve("notatka").toFile());
        assertEquals("tresc", Files.readString(dir.resolve("notatka.word")));
        assertEquals("Literka - notatka.word", frame.getTitle());

        press("Zapisz jako");
        // The extension check ignores case, so DUZY.WORD is kept as it is and no second extension
        // is added.
        choose(dir.resolve("DUZY.WORD").toFile());
        assertEquals("tresc", Files.readString(dir.resolve("DUZY.WORD")));
        assertFalse(Files.exists(dir.resolve("DUZY.WORD.word")));
        assertEquals("Literka - DUZY.WORD", frame.getTitle());

        press("Zapisz jako");
        // The parent folder brak does not exist, so the write fails.
        choose(dir.resolve("brak/plik.word").toFile());
        closeError("Blad podczas zapisywania pliku: ");
        assertEquals("Literka - DUZY.WORD", frame.getTitle());
    }

    @Test
    void saveWritesOpenedFileWithoutDialog() throws Exception {
        Path file = startWithChangedFile();
        press("Zapisz");
        assertNull(showingDialog());
        assertEquals("po zmianie", Files.readString(file));
    }

    @Test
    void editMenuCutsCopiesAndPastesThroughClipboard() throws Exception {
        start();
        // Seeds the clipboard with "-", so the later paste matches only if Kopiuj really replaced
        // the clipboard's contents.
        onEdt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("-"), null));
        setText("Ala ma kota");
        JTextPane pane = pane();
        onEdt(() -> pane.select(0, 3));
        press("Kopiuj");
        onEdt(() -> pane.setCaretPosition(pane.getDocument().getLength()));
        press("Wklej");
        assertEquals("Ala ma kotaAla", text());

        // In "Ala ma kotaAla", positions 4 to 7 hold "ma ", which Wytnij removes and places on the
        // clipboard.
        onEdt(() -> pane.select(4, 7));
        press("Wytnij");
        assertEquals("Ala kotaAla", text());
        onEdt(() -> pane.setCaretPosition(0));
        press("Wklej");
        assertEquals("ma Ala kotaAla", text());
        assertEquals("ma ", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    @Test
    void closeButtonSavesOnYesAndStaysOnCancelOrUnsavedText() throws Exception {
        start();
        setText("tekst");
        press("Zamknij");
        answer("OptionPane.cancelButtonText");
        assertTrue(frame.isDisplayable());

        press("Zamknij");
        answer("OptionPane.yesButtonText");
        // Yes with no file opens a chooser, and cancelling it must also leave the frame open.
        onEdt(find(dialog(), JFileChooser.class, c -> true)::cancelSelection);
        flush();
        assertTrue(frame.isDisplayable());

        press("Zamknij");
        answer("OptionPane.yesButtonText");
        choose(dir.resolve("brak/plik.word").toFile());
        closeError("Blad podczas zapisywania pliku: ");
        assertTrue(frame.isDisplayable());

        press("Zamknij");
        answer("OptionPane.yesButtonText");
        // The frame closes only after a successful save.
        choose(dir.resolve("list.word").toFile());
        assertFalse(frame.isDisplayable());
        assertEquals("tekst", Files.readString(dir.resolve("list.word")));
    }

    @Test
    void exitItemClosesWithoutSavingOnNo() throws Exception {
        Path file = startWithChangedFile();
        press("Wyjscie");
        assertEquals("Czy chcesz zapisac zmiany przed wyjsciem?", message(dialog()));
        answer("OptionPane.noButtonText");
        assertFalse(frame.isDisplayable());
        assertEquals("przed", Files.readString(file));
    }

    @Test
    void escapeClosesWithoutAsking() throws Exception {
        start();
        JTextPane pane = pane();
        // Escape is sent straight to the pane as a key press, with no modifiers.
        onEdt(() -> pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
        assertNull(showingDialog());
        assertFalse(frame.isDisplayable());
    }

    @Test
    void printPutsEveryWordOnNumberedPagesFromTheFirst() throws Exception {
        // Builds 39 words from slowo01 to slowo39 on one line, plus 48 numbered lines, so the
        // second document needs more than the first page.
        String words = IntStream.rangeClosed(1, 39).mapToObj(i -> String.format("slowo%02d", i))
                .collect(Collectors.joining(" "));
        String lines = IntStream.rangeClosed(1, 48).mapToObj(i -> "linia " + i).collect(Collectors.joining("\n"));
        for (String document : List.of("Ala ma kota\n\nDruga linia", lines + "\n" + words + "\nKONIEC",
                "start\n" + "x".repeat(300) + "\nKONIEC")) {
            start(write("druk.word", document).toString());
            // pdftotext separates pages with form feeds.
            String[] pages = print().split("\f");
            // Page 1 opens with the first line and what follows it, in the first document a blank line
            assertTrue(pages[0].strip().startsWith(document.substring(0, document.indexOf('\n') + 2)), pages[0]);
            for (int i = 0; i < pages.length; i++) {
                assertTrue(pages[i].contains("Strona " + (i + 1)), pages[i]);
            }
            // Removing page labels and all whitespace leaves only the characters themselves, so
            // line wrapping is ignored while any lost, repeated or reordered text still fails.
            String printed = String.join("", pages).replaceAll("Strona \\d+", "").replaceAll("\\s", "");
            assertEquals(document.replaceAll("\\s", ""), printed);
        }
    }

    /** Prints through Plik > Drukuj and the print dialog's default button; returns the PDF's text. */
    private String print() throws Exception {
        // The folder is created first so that Files.list works before the first PDF appears.
        Path pdfDir = Files.createDirectories(Path.of(System.getProperty("user.home"), "PDF"));
        // Only files modified after this moment count, so PDFs left by earlier runs are ignored.
        long sent = System.currentTimeMillis();
        press("Drukuj");
        JDialog printDialog = dialog();
        // Accepts the print dialog's default choices.
        onEdt(() -> printDialog.getRootPane().getDefaultButton().doClick());
        flush();
        // Polls every 200 ms for at most 60 seconds.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            try (var files = Files.list(pdfDir)) {
                Path pdf = files.filter(f -> f.toFile().lastModified() >= sent).findFirst().orElse(null);
                // The file is whole once CUPS has no job left in its queue.
                if (pdf != null && run("lpstat", "-o").isEmpty()) {
                    // Strips the trailing form feed, which would otherwise give split a final
                    // whitespace-only page and break the page-number check.
                    return run("pdftotext", "-layout", pdf.toString(), "-").replaceAll("\f\\s*$", "");
                }
            }
        }
        throw new AssertionError("no PDF in " + pdfDir);
    }

    private static String run(String... command) throws Exception {
        // Merges stderr into the output so a failing command's message appears in the assertion,
        // and reads all output before waitFor so a full pipe cannot stall the process.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    private void start(String... args) throws Exception {
        // Snapshot of the existing frames; the editor's frame is the first one not in this list.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        TextEditor.main(args);
        // Polls because the frame may appear only after main returns.
        frame = waitFor(() -> Arrays.stream(Frame.getFrames()).filter(f -> !before.contains(f)).findFirst().orElse(null));
        // Lets events already queued, such as loading the file or showing an error dialog, run
        // before the test asserts anything.
        flush();
    }

    /** Starts with a file that holds "przed" and changes the pane's text to "po zmianie". */
    private Path startWithChangedFile() throws Exception {
        Path file = write("list.word", "przed");
        start(file.toString());
        setText("po zmianie");
        return file;
    }

    private Path write(String name, String content) throws Exception {
        return Files.writeString(dir.resolve(name), content);
    }

    private JTextPane pane() {
        // Takes the first JTextPane found depth-first in the frame.
        return find(frame, JTextPane.class, p -> true);
    }

    private String text() {
        return pane().getText();
    }

    private void setText(String text) throws Exception {
        onEdt(() -> pane().setText(text));
    }

    /** Clicks a menu item or button; waits until its action is done or has opened a dialog. */
    private void press(String label) throws Exception {
        AbstractButton button = find(frame, AbstractButton.class, b -> label.equals(b.getText()));
        // invokeLater keeps the test thread free when the click opens a modal dialog; flush still
        // returns, because a modal dialog keeps processing events, the flush task among them.
        SwingUtilities.invokeLater(button::doClick);
        flush();
    }

    private void choose(File file) throws Exception {
        // The chooser sits inside the showing dialog, so the search starts from that dialog.
        JFileChooser chooser = find(dialog(), JFileChooser.class, c -> true);
        onEdt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        flush();
    }

    private void answer(String buttonKey) throws Exception {
        // Reads the look-and-feel's label for the key, so the button is matched whatever the
        // locale.
        String label = UIManager.getString(buttonKey);
        AbstractButton button = find(dialog(), AbstractButton.class, b -> label.equals(b.getText()));
        // Clicking an option pane button only closes its dialog, so this returns, and flush then
        // waits for whatever the editor does with the answer.
        onEdt(button::doClick);
        flush();
    }

    private void assertShown(String text, String title) {
        assertEquals(text, text());
        assertEquals(title, frame.getTitle());
    }

    /** Checks the error dialog that is showing and closes it with OK. */
    private void closeError(String messageStart) throws Exception {
        JDialog error = dialog();
        assertEquals("Blad", error.getTitle());
        assertTrue(message(error).startsWith(messageStart), message(error));
        answer("OptionPane.okButtonText");
    }

    private static String message(JDialog dialog) {
        // String.valueOf also accepts a message that is not a String.
        return String.valueOf(find(dialog, JOptionPane.class, p -> true).getMessage());
    }

    private static JDialog showingDialog() {
        // Window.getWindows also lists hidden dialogs, so isShowing picks the one open now; the
        // result is null when none is showing.
        return (JDialog) Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
                .findFirst().orElse(null);
    }

    private static JDialog dialog() throws Exception {
        return waitFor(TextEditorTest::showingDialog);
    }

    private static <T> T waitFor(Supplier<T> lookup) throws Exception {
        // Polls every 50 ms and fails the test after 10 seconds.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            T found = lookup.get();
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("not shown in time");
    }

    private static <T> T find(Container root, Class<T> type, Predicate<T> match) {
        // A JMenu keeps its items in its popup rather than among its own components, so
        // getMenuComponents is needed to reach menu items.
        Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents();
        for (Component child : children) {
            // Depth-first search that checks a component before its children and returns the first
            // match.
            if (type.isInstance(child) && match.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void flush() throws Exception {
        // An empty task finishes only after every event queued before it has been handled.
        onEdt(() -> { });
    }

    private static void onEdt(Runnable action) throws Exception {
        // Blocks the test thread until the action has run on the event dispatch thread.
        SwingUtilities.invokeAndWait(action);
    }
}
