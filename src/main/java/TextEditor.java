/*
 * Runs a full-screen Swing plain-text editor with one text pane that can be loaded from a file,
 * saved to a file, printed page by page, and closed behind a save prompt. The constructor builds
 * the pane, the menus and a close button. Each menu item and the button calls a document method,
 * and these methods share the pane and the currentFile path. Opening or saving sets currentFile
 * and the title; saving with no path falls through to the save-as dialog. Printing splits the text
 * into lines, wraps each one with getLineFittingWidth, and draws the pages through an AWT print
 * job.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

public class TextEditor extends JFrame {
    private JTextPane textArea;
    private JMenuBar menuBar;
    private JFileChooser fileChooser;
    /**
     * Absolute path of the last file opened or saved, or null for a new document. saveDocument
     * uses it to decide whether to ask for a file name.
     */
    private String currentFile = null;

    public TextEditor() {
        setTitle("Literka - Edytor tekstu");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        
        initComponents();
        
        // Ustawienie na pełny ekran bez obramowania
        setExtendedState(JFrame.MAXIMIZED_BOTH);
        // setUndecorated has to run before the frame becomes displayable, which holds here because
        // main calls setVisible only after construction. With no title bar, the window can be
        // closed only through the close button, the exit menu item or Escape.
        setUndecorated(true);
        
        // Dodanie przycisku zamykania w prawym górnym rogu
        JPanel closePanel = new JPanel();
        closePanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        closePanel.setBackground(new Color(240, 240, 240));
        
        JButton closeButton = new JButton("Zamknij");
        // Goes through the same save prompt as the exit menu item.
        closeButton.addActionListener(e -> exitApplication());
        closePanel.add(closeButton);
        
        // Dodanie przycisku na górze okna
        getContentPane().add(closePanel, BorderLayout.NORTH);
    }

    private void initComponents() {
        // Pole tekstowe
        textArea = new JTextPane();
        textArea.setFont(new Font("Consolas", Font.PLAIN, 14));
        JScrollPane scrollPane = new JScrollPane(textArea);
        // JFrame.add forwards to the content pane, whose default BorderLayout puts the scroll pane
        // in the centre. The close panel added later in NORTH sits above it, and the menu bar sits
        // above both.
        add(scrollPane, BorderLayout.CENTER);

        // Menu
        menuBar = new JMenuBar();
        setJMenuBar(menuBar);

        // Menu Plik
        JMenu fileMenu = new JMenu("Plik");
        menuBar.add(fileMenu);

        // Pozycje menu Plik
        JMenuItem newItem = new JMenuItem("Nowy");
        JMenuItem openItem = new JMenuItem("Otworz");
        JMenuItem saveItem = new JMenuItem("Zapisz");
        JMenuItem saveAsItem = new JMenuItem("Zapisz jako");
        JMenuItem printItem = new JMenuItem("Drukuj");
        JMenuItem exitItem = new JMenuItem("Wyjscie");

        fileMenu.add(newItem);
        fileMenu.add(openItem);
        fileMenu.add(saveItem);
        fileMenu.add(saveAsItem);
        fileMenu.addSeparator();
        fileMenu.add(printItem);
        fileMenu.addSeparator();
        fileMenu.add(exitItem);

        // Menu Edycja
        JMenu editMenu = new JMenu("Edycja");
        menuBar.add(editMenu);

        // Pozycje menu Edycja
        JMenuItem cutItem = new JMenuItem("Wytnij");
        JMenuItem copyItem = new JMenuItem("Kopiuj");
        JMenuItem pasteItem = new JMenuItem("Wklej");

        editMenu.add(cutItem);
        editMenu.add(copyItem);
        editMenu.add(pasteItem);

        // FileChooser dla obslugi plików word
        fileChooser = new JFileChooser();
        // The filter only narrows what the dialogs list. saveDocumentAs adds the extension itself
        // when it is missing.
        FileNameExtensionFilter wordFilter = new FileNameExtensionFilter("Pliki WORD (*.word)", "word");
        fileChooser.setFileFilter(wordFilter);

        // Obsługa zdarzeń
        newItem.addActionListener(e -> newDocument());
        openItem.addActionListener(e -> openDocument());
        saveItem.addActionListener(e -> saveDocument());
        saveAsItem.addActionListener(e -> saveDocumentAs());
        printItem.addActionListener(e -> printDocument());
        exitItem.addActionListener(e -> exitApplication());
        
        cutItem.addActionListener(e -> textArea.cut());
        copyItem.addActionListener(e -> textArea.copy());
        pasteItem.addActionListener(e -> textArea.paste());
        
        // Dodanie skrótu klawiszowego ESC do zamykania edytora
        KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
        // Bound on the root pane with WHEN_IN_FOCUSED_WINDOW, so Escape fires from any focused
        // child. It disposes at once and skips the save prompt in exitApplication.
        Action escapeAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };
        
        // Dodanie akcji do okna
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escapeKeyStroke, "ESCAPE");
        getRootPane().getActionMap().put("ESCAPE", escapeAction);
    }

    /**
     * Clears the text without asking to save. Setting currentFile to null makes the next save open
     * the save-as dialog.
     */
    private void newDocument() {
        textArea.setText("");
        currentFile = null;
        setTitle("Literka - Edytor tekstu");
    }

    private void openDocument() {
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                // Replaces the pane's content with the reader's text; FileReader decodes with the
                // platform default charset. currentFile and the title change only if the read
                // finishes, so a failed open leaves them as they were.
                textArea.read(br, null);
                currentFile = file.getAbsolutePath();
                setTitle("Literka - " + file.getName());
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this, "Blad podczas otwierania pliku: " + ex.getMessage(), 
                                            "Blad", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Returns true only when a write completed. exitApplication depends on this to decide whether
     * to close.
     */
    private boolean saveDocument() {
        if (currentFile == null) {
            return saveDocumentAs();
        } else {
            return saveFile(new File(currentFile));
        }
    }

    private boolean saveDocumentAs() {
        // Pre-fills the same default name on every call, not the current file's name.
        fileChooser.setSelectedFile(new File("Nowy dokument.word"));
        if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            // The test ignores case, so "notes.WORD" is kept as is, while "notes.txt" becomes
            // "notes.txt.word".
            if (!file.getName().toLowerCase().endsWith(".word")) {
                file = new File(file.getAbsolutePath() + ".word");
            }
            return saveFile(file);
        }
        return false;
    }

    private boolean saveFile(File file) {
        // FileWriter creates the file or truncates an existing one and encodes with the platform
        // default charset. The path and title are updated only after the write returns without an
        // exception.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
            textArea.write(bw);
            currentFile = file.getAbsolutePath();
            setTitle("Literka - " + file.getName());
            return true;
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "Blad podczas zapisywania pliku: " + ex.getMessage(), 
                                        "Blad", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
    
    private void printDocument() {
        // AWT returns null when the user cancels the print dialog, and then nothing is printed.
        PrintJob printJob = getToolkit().getPrintJob(this, "Drukowanie", null);
        if (printJob != null) {
            Graphics g = printJob.getGraphics();
            if (g != null) {
                try {
                    // Pobierz tekst i podziel na linie
                    String text = textArea.getText();
                    Font printFont = new Font("Consolas", Font.PLAIN, 12);
                    g.setFont(printFont);
                    
                    FontMetrics metrics = g.getFontMetrics();
                    int lineHeight = metrics.getHeight();
                    int margin = 50;
                    
                    // Oblicz liczbę linii mieszczących się na stronie
                    Dimension pageSize = printJob.getPageDimension();
                    // Example: a page 792 high, margin 50 and line height 15 give (792 - 100) / 15
                    // = 46 rows per page.
                    int linesPerPage = (pageSize.height - 2 * margin) / lineHeight;
                    int leftMargin = margin;
                    int rightMargin = pageSize.width - margin;
                    int maxWidth = rightMargin - leftMargin;
                    
                    // Podziel tekst na linie
                    String[] lines = text.split("\n");
                    int lineIndex = 0;
                    int pageNumber = 1;
                    
                    while (lineIndex < lines.length) {
                        // Pierwsza strona to Graphics pobrany wyzej dla metryk czcionki
                        if (pageNumber > 1) {
                            // Each getGraphics call starts a new page. The previous page was ended
                            // by the dispose at the bottom of this loop body.
                            g = printJob.getGraphics();
                        }
                        if (g != null) {
                            g.setFont(printFont);
                            int y = margin;
                            int currentLine = 0;
                            
                            // Drukuj linie na bieżącej stronie
                            while (currentLine < linesPerPage && lineIndex < lines.length) {
                                String line = lines[lineIndex];
                                
                                // Pusta linia zajmuje jeden wiersz na stronie
                                if (line.isEmpty()) {
                                    y += lineHeight;
                                    currentLine++;
                                }
                                
                                // Zawijaj linię jeśli jest zbyt długa
                                while (line.length() > 0) {
                                    // Prints the longest piece that fits, then cuts it off the
                                    // front of the line. The loop repeats until the line is used
                                    // up or the page is full.
                                    String printLine = getLineFittingWidth(line, metrics, maxWidth);
                                    g.drawString(printLine, leftMargin, y);
                                    y += lineHeight;
                                    currentLine++;
                                    
                                    // Jeśli linia została podzielona, kontynuuj drukowanie pozostałej części
                                    line = line.substring(printLine.length());
                                    // Continuation pieces get a four-space indent.
                                    // getLineFittingWidth refuses to split inside that indent, so
                                    // every piece carries some text.
                                    if (line.length() > 0) {
                                        // Dodaj wcięcie dla kontynuacji linii
                                        line = "    " + line;
                                    }
                                    
                                    // Jeśli strona jest pełna, przerwij
                                    if (currentLine >= linesPerPage) {
                                        break;
                                    }
                                }
                                
                                // Reszta podzielonej linii idzie na początek następnej strony
                                if (line.length() > 0) {
                                    // When the page filled in the middle of a line, the indented
                                    // remainder is written back into the array. The next page then
                                    // starts with it instead of the following line.
                                    lines[lineIndex] = line;
                                } else {
                                    lineIndex++;
                                }
                                
                                // Jeśli wypełniliśmy stronę, przejdź do następnej
                                if (currentLine >= linesPerPage) {
                                    break;
                                }
                            }
                            
                            // Dodaj numer strony
                            String pageStr = "Strona " + pageNumber;
                            int pageWidth = metrics.stringWidth(pageStr);
                            // Centred on the bottom margin. For example, a page width of 612 and a
                            // string width of 52 give x = (612 - 52) / 2 = 280.
                            g.drawString(pageStr, (pageSize.width - pageWidth) / 2, pageSize.height - margin);
                            
                            g.dispose();
                            pageNumber++;
                        }
                    }
                } finally {
                    g.dispose();
                }
            }
            printJob.end();
        }
    }
    
    /**
     * Adds up character widths until the total passes maxWidth, then prefers to break at the last
     * space before that point. Example with maxWidth 30 and 7-pixel characters: "ab cdef" passes
     * 30 at 'd' (i = 4), the last space in "ab c" is at index 2, so "ab" is returned. The caller
     * then keeps "    " + " cdef".
     */
    private String getLineFittingWidth(String line, FontMetrics metrics, int maxWidth) {
        int width = 0;
        int i = 0;
        
        while (i < line.length()) {
            width += metrics.charWidth(line.charAt(i));
            if (width > maxWidth) {
                // A first character wider than the whole line still yields one character. Without
                // this, the caller would get an empty piece and loop forever.
                if (i == 0) i = 1; // Co najmniej jeden znak
                break;
            }
            i++;
        }
        
        // Szukaj miejsca podzialu (spacja)
        if (i < line.length()) {
            int lastSpace = line.substring(0, i).lastIndexOf(' ');
            // A space with only spaces before it (index 0, or inside the caller's continuation
            // indent) would give a piece with no text, and the wrap loop would never get on.
            if (lastSpace > 0 && !line.substring(0, lastSpace).isBlank()) {
                return line.substring(0, lastSpace);
            }
        }
        
        // A line that fits is returned whole. Otherwise the cut falls at the first character that
        // overflowed.
        return i < line.length() ? line.substring(0, i) : line;
    }

    /**
     * Yes saves and closes only when saveDocument reports success, No closes without saving, and
     * Cancel or closing the dialog keeps the window open.
     */
    private void exitApplication() {
        int option = JOptionPane.showConfirmDialog(this, "Czy chcesz zapisac zmiany przed wyjsciem?", 
                                                 "Potwierdzenie", JOptionPane.YES_NO_CANCEL_OPTION,
                                                 JOptionPane.QUESTION_MESSAGE);
        if (option == JOptionPane.YES_OPTION) {
            // Zamknij tylko gdy zapis sie udal; anulowany wybor pliku lub blad zapisu zostawia okno
            if (saveDocument()) {
                dispose();
            }
        } else if (option == JOptionPane.NO_OPTION) {
            dispose();
        }
        // Jesli CANCEL, nie rob nic (nie zamykaj)
    }

    public static void main(String[] args) {
        // Builds the UI on the event dispatch thread. The look and feel is set before construction
        // so the new components use it.
        SwingUtilities.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                TextEditor editor = new TextEditor();
                
                // Jesli podano argument z nazwa pliku, otworz go
                if (args.length > 0) {
                    File file = new File(args[0]);
                    // A path that does not exist is ignored without a message, and the editor
                    // starts empty.
                    if (file.exists()) {
                        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                            editor.textArea.read(br, null);
                            editor.currentFile = file.getAbsolutePath();
                            editor.setTitle("Literka - " + file.getName());
                        } catch (IOException ex) {
                            JOptionPane.showMessageDialog(editor, "Blad podczas otwierania pliku: " + ex.getMessage(), 
                                                        "Blad", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
                
                editor.setVisible(true);
            } catch (Exception e) {
                // Any exception from the look and feel or from construction is only printed, and
                // no window is shown.
                e.printStackTrace();
            }
        });
    }
}
