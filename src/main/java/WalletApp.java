/*
 * Builds a Swing window whose form describes one wallet record and a requested action, with three
 * buttons that each read the form again and pass it to Wallet or SkinCodec. A supplier rebuilds a
 * Wallet.Account from the text fields on every click, so edits take effect at once and no state is
 * kept between clicks. Check shows the route and the key status. Prepare builds the transaction
 * and, when the result asks for a skin, has the user pick a source skin and a save target. Read
 * skin decodes a chosen PNG. Each job runs in a listener that turns an IllegalArgumentException or
 * IOException into an error dialog titled with the button's label.
 */
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** The main window: the account record is typed in, and each button runs one job. */
final class WalletApp {
    /**
     * A button's work. It may throw IOException, so file reads and writes inside a job need no
     * local handling: button() reports them.
     */
    interface Job {
        void run() throws IOException;
    }

    /**
     * Swing components are built on the event dispatch thread, so the window is created through
     * invokeLater and not directly in main.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(WalletApp::open);
    }

    static void open() {
        JFrame frame = new JFrame("KMCoin wallet");
        // Zero rows and two columns lets the grid grow one line per label and component pair that
        // row() adds.
        JPanel form = new JPanel(new GridLayout(0, 2, 6, 4));
        JTextField player = field(form, "Player");
        JTextField wallet = field(form, "Wallet");
        JTextField balance = field(form, "Balance (raw units)");
        JTextField counter = field(form, "Counter");
        JTextField firstBlock = field(form, "First-mined block");
        JTextField publicKey = field(form, "Public key");
        // getPassword returns a char array, and that array is what Wallet.check and Wallet.prepare
        // receive.
        JPasswordField password = row(form, "Password", new JPasswordField());
        JComboBox<Wallet.Action> action = row(form, "Action", new JComboBox<>(Wallet.Action.values()));
        JTextField amount = field(form, "Amount (raw units)");
        JTextField receiver = field(form, "Receiver");
        JTextField gas = field(form, "Gas (raw units)");
        // The empty label keeps the checkbox in the component column, so the two-column pairing
        // stays aligned.
        JCheckBox unverified = row(form, "", new JCheckBox("Allow unverified preparation"));
        JTextArea result = new JTextArea(14, 70);
        result.setEditable(false);
        result.setLineWrap(true);
        result.setWrapStyleWord(true);

        JPanel buttons = new JPanel();
        // Integer.parseInt throws a NumberFormatException, which is an IllegalArgumentException.
        Supplier<Wallet.Account> account = () -> new Wallet.Account(player.getText(), wallet.getText(), balance.getText(),
                Integer.parseInt(counter.getText()), firstBlock.getText(), publicKey.getText());
        button(buttons, frame, "Check", () -> {
            Wallet.Account record = account.get();
            Wallet.Identity identity = Wallet.identity(record);
            // The route shows before the password is checked, so viewing needs no password.
            result.setText(identity.kind().equals("unsupported")
                    ? "Route: none supported for this record. Viewing only."
                    : "Route: " + identity.kind() + " " + identity.id());
            // If check throws, the route line already set stays in the result area and the message
            // appears in a dialog.
            Wallet.Check check = Wallet.check(record, password.getPassword());
            result.append("\nKey status: " + check.status() + "\nKey from this password: " + check.expected());
        });
        button(buttons, frame, "Prepare", () -> {
            Wallet.Account record = account.get();
            Wallet.Action chosen = (Wallet.Action) action.getSelectedItem();
            Wallet.Prepared prepared = Wallet.prepare(record, password.getPassword(), chosen,
                    amount.getText(), receiver.getText(), gas.getText(), unverified.isSelected());
            // For NATIVE_BRIDGE the estimate is computed from the record alone, so it is shown
            // ahead of the outputs.
            StringBuilder text = new StringBuilder(prepared.warning()).append("\n\n");
            if (chosen == Wallet.Action.NATIVE_BRIDGE) {
                text.append("Estimated amount: ").append(Wallet.nativeBridgeAmount(record)).append(" raw units\n\n");
            }
            for (Wallet.Output output : prepared.outputs()) {
                text.append(output.label()).append(":\n").append(output.value()).append("\n\n");
            }
            result.setText(text.append(prepared.instructions()).toString());
            // The text is set before any file dialog opens, so the outputs stay visible even if
            // the user cancels a chooser; writeSkin then appends the saved path.
            if (prepared.skin()) writeSkin(frame, result, prepared.transaction());
        });
        button(buttons, frame, "Read skin", () -> {
            Path path = choose(frame, "Choose a skin PNG to read", false);
            // A cancelled chooser gives null, and the result area is left as it was.
            if (path != null) result.setText("Transaction in this skin:\n" + SkinCodec.decode(SkinCodec.read(path)));
        });

        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(form, BorderLayout.NORTH);
        content.add(buttons, BorderLayout.CENTER);
        content.add(new JScrollPane(result), BorderLayout.SOUTH);
        frame.setContentPane(content);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    // The Minecraft route: the transaction goes into the user's own skin, saved where they choose.
    static void writeSkin(JFrame frame, JTextArea result, String transaction) throws IOException {
        // The source is read and encoded before the save dialog opens, so a skin SkinCodec rejects
        // fails before any target is asked for. Cancelling either chooser returns with nothing
        // written.
        Path source = choose(frame, "Choose your 64x64 Java skin PNG", false);
        if (source == null) return;
        byte[] encoded = SkinCodec.encode(SkinCodec.read(source), transaction);
        Path target = choose(frame, "Save the encoded skin", true);
        if (target == null) return;
        Files.write(target, encoded);
        result.append("\n\nEncoded skin saved to " + target);
    }

    // Returns null when the user cancels.
    static Path choose(JFrame frame, String title, boolean save) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        // The same chooser serves both directions; only the dialog shown differs.
        int answer = save ? chooser.showSaveDialog(frame) : chooser.showOpenDialog(frame);
        return answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile().toPath() : null;
    }

    static JTextField field(JPanel form, String label) {
        return row(form, label, new JTextField(40));
    }

    /**
     * Generic so that callers get back the concrete type, such as JPasswordField or JComboBox,
     * with its own methods.
     */
    static <T extends JComponent> T row(JPanel form, String label, T component) {
        form.add(new JLabel(label));
        form.add(component);
        return component;
    }

    // Every validation or file error reaches the user with its message.
    static void button(JPanel buttons, JFrame frame, String label, Job job) {
        JButton button = new JButton(label);
        // Only these two exception types become dialogs.
        button.addActionListener(event -> {
            try {
                job.run();
            } catch (IllegalArgumentException | IOException error) {
                JOptionPane.showMessageDialog(frame, error.getMessage(), label, JOptionPane.ERROR_MESSAGE);
            }
        });
        buttons.add(button);
    }
}
