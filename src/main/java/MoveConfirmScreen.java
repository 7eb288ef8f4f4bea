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
      MenuBar bar = this.titleBar = new MenuBar(this, 36);
      bar.setListener(mainScreen);
      bar.setBackgroundColor((byte)-2);
      Theme.applyListStyle(bar);
   }

   public final boolean accepts(Command2 command) {
      if(command.getId() == 43) {
         SaveManager.setPrcSource(2);
         SaveManager.saveItems();
      }

      this.app.cursor.setDocument((HtmlTextBuilder)null);
      this.setVisible(false);
      return true;
   }

   public final void activate() {
      MoveConfirmScreen screen = this;
      if(screen.dialog == null) {
         screen.dialog = new MenuState();
      }

      screen.dialog.reset2();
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
      String message = Localization.formatString(Localization.getString("shdd.moveBaseToStorageConfirm"), args);
      screen.dialog.addItem(message, (byte)0, false, false, 0, false, false, true, false, (String)null, true);
      screen.app.cursor.setDocument((HtmlTextBuilder)null);
      screen.app.cursor.setParent(screen);
      screen.app.cursor.setBounds(0, 0, screen.getWidth(), screen.getHeight() - screen.titleBar.getBarHeight());
      screen.app.cursor.setListener((LinkListener)null);
      screen.app.cursor.setDocument(screen.dialog);
      screen.titleBar.layout();
      screen.setVisible(true);
      screen.repaint();
   }

   public final void execute(Command2 command) {
      MenuEntry.attach((MenuEntry)command, this.titleBar);
   }

   public final boolean onKey(int input, int event) {
      return this.app.cursor.onKey(input, event);
   }

   public final boolean onKeyDown(int input, int event) {
      return this.app.cursor.onKeyDown(input, event);
   }

   public final boolean onKeyUp(int input, int event) {
      return this.app.cursor.onKeyUp(input, event);
   }
}
