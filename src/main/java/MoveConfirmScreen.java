/*
 * Shows a confirmation listing the PRC file paths that the move will take from the save directory,
 * with the answer given through the title bar's commands. activate fills a localized template with
 * those paths and hands the dialog to the shared cursor. accepts records the choice for command 43
 * and closes the screen for any command. Key events go to the cursor so the message can scroll.
 */
import app.ui.Command2;
import app.ui.Node;
import app.widget.MenuBar;
import app.widget.Widget;

public final class MoveConfirmScreen extends Widget implements Node {
   private MainScreen app;
   private MenuBar titleBar;
   private MenuState dialog;

   public MoveConfirmScreen(MainScreen mainScreen) {
      super(MainScreen.getCanvas());
      this.setVisible(false);
      this.app = mainScreen;
      this.titleBar = new MenuBar(this, 36);
      this.titleBar.setListener(mainScreen);
      this.titleBar.setBackgroundColor((byte)-2);
      Theme.applyListStyle(this.titleBar);
   }

   public final boolean accepts(Command2 command) {
      // Command 43 saves PRC source 2; any other command only closes the screen.
      if(command.getId() == 43) {
         SaveManager.setPrcSource(2);
         SaveManager.saveItems();
      }

      this.app.cursor.setDocument(null);
      this.setVisible(false);
      return true;
   }

   public final void activate() {
      if(this.dialog == null) {
         this.dialog = new MenuState();
      }

      this.dialog.clear();
      // Each path goes on its own line. The second is shown only when fallbackUrl is non-empty,
      // matching the files BaseMoveScreen.run copies. The directory is shown as stored, without
      // the file URL prefix that run adds.
      StringBuffer buffer = new StringBuffer();
      buffer.append('\n');
      buffer.append(SaveManager.getDirectory());
      buffer.append(AppConfig.smsCodeOne);
      buffer.append(".prc");
      if(AppConfig.fallbackUrl.length() > 0) {
         buffer.append('\n');
         buffer.append(SaveManager.getDirectory());
         buffer.append(AppConfig.smsCodeTwo);
         buffer.append(".prc");
      }

      buffer.append('\n');
      String[] args = new String[]{buffer.toString()};
      // The whole list is passed as the template's single argument.
      String message = Localization.formatString(Localization.getString("shdd.moveBaseToStorageConfirm"), args);
      this.dialog.addItem(message, (byte)0, false, false, 0, false, false, true, false, null, true);
      this.app.cursor.setDocument(null);
      this.app.cursor.setParent(this);
      this.app.cursor.setBounds(0, 0, this.getWidth(), this.getHeight() - this.titleBar.getBarHeight());
      this.app.cursor.setListener(null);
      this.app.cursor.setDocument(this.dialog);
      this.titleBar.layout();
      this.setVisible(true);
      this.repaint();
   }

   public final void attachCommand(Command2 command) {
      MenuEntry.attach((MenuEntry)command, this.titleBar);
   }

   /**
    * All key handling goes to the shared cursor, which holds this screen's dialog while it is
    * visible.
    */
   public final boolean onKey(int keyCode, int action) {
      return this.app.cursor.onKey(keyCode, action);
   }

   public final boolean onKeyRepeat(int keyCode, int action) {
      return this.app.cursor.onKeyRepeat(keyCode, action);
   }

   public final boolean onKeyUp(int keyCode, int action) {
      return this.app.cursor.onKeyUp(keyCode, action);
   }
}
