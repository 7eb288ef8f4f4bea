/*
 * Collects a registration key in four Button fields, checks it against the dictionary engine and
 * reports the result through SaveManager's message title and text. The constructor sizes the
 * fields: the first fits a six-character serial and the others fit five digits. activate fills the
 * first field with a serial built from the lowest dictionary version, places the message and lays
 * the fields out below it. onKey lets the toolbar see keys first, then feeds the focused field and
 * moves focus among fields 1 to 3 as they fill or empty. accepts handles commands 39, 7 and 42,
 * then hides the form.
 */
import app.ui.Command2;
import app.ui.Node;
import app.widget.Button;
import app.widget.Label;
import app.widget.MenuBar;
import app.widget.Widget;
import app.codec.SpellDictionary;
import app.widget.IoUtil;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

final public  class RegistrationForm extends Widget implements Node
{
    private MainScreen host;
    private MenuBar toolbar;
    private Label titleLabel;
    /**
     * Document shown in the shared cursor; it is reused for the registration prompt and for the
     * SMS instructions.
     */
    private MenuState message = new MenuState();
    /**
     * Last toolbar selection state seen, so field focus is toggled only when that state changes.
     */
    private boolean lastKeyboardState = false;
    private Button[] digitFields;
    /**
     * Field 0 holds the generated serial; key handling only moves focus between fields 1 and 3.
     */
    private int focusIndex = 1;
    /**
     * Engine used for the serial, key verification and the product name; accepts may replace it
     * with its parent for later calls.
     */
    private SpellDictionary licenseSource;
    /**
     * Built on the first activate and kept afterwards.
     */
    private String serialKey;

    public final boolean onKey(int keyCode, int keyAction)
    {
        // The key is offered to the focused field only when toolbar.onKey returns true. After a
        // handled key, action 5 moves focus right (up to field 3) and action 2 moves left (down to
        // field 1); both return false.
        if (toolbar.onKey(keyCode, keyAction)) {
            boolean handled = digitFields[focusIndex].onKey(keyCode, keyAction);
            if(handled && (keyAction == 5) && focusIndex < 3)
                {
                digitFields[focusIndex].setFocused(false);
                ++focusIndex;
                digitFields[focusIndex].setFocused(true);
                return false;
                }
            else
                {
                if(handled && (keyAction == 2) && focusIndex > 1)
                    {
                    digitFields[focusIndex].setFocused(false);
                    --focusIndex;
                    digitFields[focusIndex].setFocused(true);
                    return false;
                    }
                }
            // an empty field steps back to the previous one
            if (!handled && digitFields[focusIndex].getText().length() == 0)
                {
                switch (keyCode)
                    {
                    // Key codes -8 and 35 on an empty field move back one field and hide the
                    // cursor there; in field 1 they fall through to the later checks.
                    case -8:
                    case 35:
                        if (focusIndex > 1)
                            {
                            digitFields[focusIndex].setFocused(false);
                            --focusIndex;
                            digitFields[focusIndex].setFocused(true);
                            digitFields[focusIndex].setShowCursor(false);
                            return false;
                            }
                    }
                }
            // a full field passes further digits on to the next one
            if (digitFields[focusIndex].getText().length() == digitFields[focusIndex].getMaxLength())
                switch (keyCode)
                    {
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        // In field 3 a digit on a full field is not moved anywhere and the method
                        // returns the field's own result.
                        if(focusIndex < 3)
                            {
                            digitFields[focusIndex].setFocused(false);
                            ++focusIndex;
                            digitFields[focusIndex].setFocused(true);
                            return false;
                            }
                    }
            return handled;
            }
        else
            {
            // When the selection state flips, the focused field loses focus while the toolbar has
            // a selection and regains it when the selection ends, but only if the form is visible.
            if (toolbar.hasSelection() != lastKeyboardState)
                {
                lastKeyboardState = toolbar.hasSelection();
                if(!lastKeyboardState && visible || lastKeyboardState)
                    digitFields[focusIndex].setFocused(!lastKeyboardState);
                }
            }
        return false;
    }

  
    final public boolean onKeyRepeat(int event, int value)
    {
        // Repeats are handled exactly like presses, so a held digit keeps filling and then
        // advancing fields.
        return onKey(event, value);
    }

    final public boolean onKeyUp(int event, int value)
    {
        // Key releases reach the focused field only when toolbar.onKeyUp returns true.
        if(toolbar.onKeyUp(event, value))
            return digitFields[focusIndex].onKeyUp(event, value);
        return false;
    }

    public RegistrationForm(MainScreen app)
    {
        super(MainScreen.getCanvas());
        setVisible(false);
        host = app;
        licenseSource = app.getApp().getEngine();
        toolbar = new MenuBar(this, 36);
        toolbar.setListener(app);
        toolbar.setPriority((byte) -2);
        Theme.applyListStyle(toolbar);
        titleLabel = new Label(this, 0, 0, width, 8 + 2, Localization.getString("shdd.registration"));
        Theme.applyHintStyle(titleLabel);
        // Used only to size field 0 and set its length limit; activate replaces its text.
        String sSerial = new String("J10000");
        digitFields = new Button[4];
        for (int i = 0; i < 4; ++i)
            {
            digitFields[i] = new Button(this, 0, 0, 100, 28, "");
            Theme.applyFocusedButtonStyle(digitFields[i]);
            int newWidth;
            int newLen;
            if (i == 0)
                {
                // Width is the text width plus twice the horizontal and twice the vertical
                // padding. The centring here is temporary, because activate lays the fields out in
                // a row.
                newWidth = digitFields[0].getFont().stringWidth(sSerial) + (digitFields[0].getPaddingX() << 1) + (digitFields[0].getPaddingY() << 1);
                newLen = sSerial.length();
                }
            else
                {
                newWidth = digitFields[i].getFont().stringWidth("00000") + (digitFields[i].getPaddingX() << 1) + (digitFields[i].getPaddingY() << 1);
                newLen = 5;
                }
            digitFields[i].setBounds((width - newWidth) >> 1, 0, newWidth, digitFields[i].getHeight());
            digitFields[i].setMaxLength(newLen);
            }
        // Focus starts on the second field because the first holds the serial.
        focusIndex = 1;
    }

    final public void attachCommand(Command2 command)
    {
        MenuEntry entry = ((MenuEntry)command);
        MenuEntry.attach(entry, toolbar);
    }

    final public void activate()
    {
        if (serialKey == null)
            {
            // The checksum is the smaller of the engine's dictionary version and, when a parent
            // exists, the parent's version.
            int checksum = licenseSource.getDictionary().getVersion();
            if (licenseSource.getParent() != null)
                checksum = Math.min(checksum, licenseSource.getParent().getDictionary().getVersion());
            // the first field shows "J1" followed by the four checksum bytes as characters
            serialKey = ("J1" + (char)((checksum & 0xFF000000) >>> 24) + ((char)((checksum & 0x00FF0000) >>> 16) + "" + (char)((checksum & 0x0000FF00) >>> 8) + (char)((checksum & 0x000000FF))));
            // Field 0 is resized to fit the real serial plus twice the vertical padding and 4
            // pixels.
            digitFields[0].setBounds(digitFields[0].getX(), digitFields[0].getY(), digitFields[0].getFont().stringWidth(serialKey) + (digitFields[0].getPaddingY() << 1) + 4, digitFields[0].getHeight());
            digitFields[0].setText(serialKey);
            }
        digitFields[focusIndex].setFocused(true);
        digitFields[focusIndex].setEditable(false);
        message.clear();
        message.addItem(Localization.getString("shdd.reg_message"), (byte)0, false, false, 0, true, false, true, false, null, true);
        host.cursor.setDocument(null);
        host.cursor.setParent(this);
        // The cursor is placed two title heights below the title's top and first limited to half
        // the form height. Once the message is set, it is resized to the text's total height.
        host.cursor.setBounds(0, titleLabel.getY() + (titleLabel.getHeight() << 1), getWidth(), (height / 2) - (titleLabel.getY() + (titleLabel.getHeight() << 1)));
        host.cursor.setDocument(message);
        host.cursor.setBounds(host.cursor.getX(), host.cursor.getY(), host.cursor.getWidth(), host.cursor.getTotalHeight());
        // Fields sit one field height below the message, laid left to right from x=3 with 1-pixel
        // gaps. If the last field would pass the right edge, it wraps to a row 3 pixels lower,
        // aligned with field 1.
        int newY = host.cursor.getY() + host.cursor.getHeight() + digitFields[0].getHeight();
        int xPos;
        for (int i = 0; i < 4; ++i)
            {
            xPos = 3;
            if (i > 0)
                xPos = digitFields[i - 1].getX() + digitFields[i - 1].getWidth() + 1;
            digitFields[i].setPosition(xPos, newY);
            }
        Button currentField = digitFields[digitFields.length - 1];
        if ((currentField.getX() + currentField.getWidth()) > width)
            {
            currentField.setPosition(digitFields[1].getX(), newY + digitFields[1].getHeight() + 3);
            }
        layout();
        setVisible(true);
        repaint();
    }

    final public boolean accepts(Command2 command)
    {
        int cmd = command.getId();
        if (cmd == 39)
            {
            // The key is the four field texts joined by hyphens, such as serial-12345-67890-13579,
            // and is verified against the "J1" prefix.
            StringBuffer key = new StringBuffer();
            key.append(digitFields[0].getText());
            for (int i = 1; i < 4; ++i)
                {
                key.append("-");
                key.append(digitFields[i].getText());
                }
            SpellDictionary ed = licenseSource;
            if (ed.verifyKey(key.toString(), "J1"))
                {
                // On success the hint flag is saved, the product name comes from the dictionary
                // matching the current language (the parent otherwise), and command 16 shows the
                // completion text. Either way, the method returns false before the hiding steps.
                SaveManager.setHintShown(true);
                SaveManager.saveSettings();
                String gLicenseComplete = Localization.getString("IDS_REGISTER_COMPLETE");
                String[] name = new String[1];
                int b = licenseSource.getDictionary().getFromCode();
                int c2 = licenseSource.getDictionary().getToCode();
                LangPair lf = new LangPair(b, c2);
                if (!SaveManager.getLanguage().equals(lf))
                    licenseSource = (SpellDictionary)licenseSource.getParent();
                name[0] = IntTable.fetchAltText(licenseSource.getDictionary());
                SaveManager.setMessageTitle(Localization.getString("shdd.registration"));
                SaveManager.setMessageText(Localization.formatString(gLicenseComplete, name));
                host.executeCommandId(16);
                }
            else
                {
                SaveManager.setMessageTitle(Localization.getString("shdd.registration"));
                SaveManager.setMessageText(Localization.getString("IDS_INVALID_SN"));
                host.executeCommandId(17);
                }
            return false;
            }
        else
            if (cmd == 7)
            {
                // The address includes AppConfig.smsCodeOne and the current locale's name and is
                // URL-encoded first. If the platform cannot open it or forbids it, the command is
                // rejected and the form stays visible.
                final String sUrl = "http://go.example/fcgid/go.fcg?shell=7404&base=" + AppConfig.smsCodeOne +  "&lang=" + Localization.getLocale().getName();
                try
                {
                    ((MIDlet)host.getApp()).platformRequest(IoUtil.urlEncode(sUrl));
                }
                catch (ConnectionNotFoundException e)
                {
                    e.printStackTrace();
                    return false;
                }
                catch (SecurityException e)
                {
                    e.printStackTrace();
                    return false;
                }
            }
        else
            // sms clicked
            if (cmd == 42)
            {
                SaveManager.setMessageTitle(Localization.getString("shdd.registration"));
                // Two rule texts are each followed by an empty style-1 item, and the document goes
                // to SaveManager; activate clears and rebuilds it with the prompt next time.
                message.clear();
                String sText = Localization.getString("shdd.sms.rules1");
                message.addItem(sText, (byte)0, false, false, 0, true, false, true, false, null, true);
                sText = "";
                message.addItem(sText, (byte)1, false, false, 0, true, false, false, false, null, false);
                message.addItem(sText = Localization.getString("shdd.sms.rules2"), (byte)2, false, false, 0, true, false, true, false, null, true);
                message.addItem(sText = "", (byte)1, false, false, 0, true, false, false, false, null, false);
                SaveManager.setPreparedMessage(message);
            }
        // Other commands, and 7 or 42 when they succeed, end here: the field loses focus, the form
        // hides and the cursor's document is detached.
        digitFields[focusIndex].setEditable(false);
        digitFields[focusIndex].setFocused(false);
        setVisible(false);
        host.cursor.setDocument(null);
        return true;
    }
}
