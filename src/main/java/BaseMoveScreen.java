/*
 * Copies one or two PRC files from the save directory into numbered MIDP record stores on a
 * background thread, while a spinner turns and a label shows bytes done out of the total. activate
 * resets the counter, shows a one-line message through the shared cursor, saves items and then
 * starts the TaskRunner, which calls run. run calls copyPrcToRecordStores once per file. That
 * method parses the header with readRecordHeader, skips to the first record with skipBytes,
 * streams each record through readWithProgress and finally writes the offset table to an index
 * store. On success run sets the PRC source to 1, deletes the files and fires command 16; on
 * failure it deletes the created stores and fires command 17 with a message.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import app.codec.CodeException;
import app.codec.DataBuffer;
import app.ui.Command2;
import app.ui.Node;
import app.widget.Animation;
import app.widget.IoUtil;
import app.widget.Label;
import app.widget.ListItem;
import app.widget.MenuBar;
import app.widget.Widget;

public final class BaseMoveScreen extends Widget implements Node, Runnable {
   private TaskRunner jobState;
   private Label statusLabel;
   private MenuBar titleBar;
   private MenuState dialog;
   /**
    * Built once at construction, so it reflects AppConfig.totalSize at that moment, not a later
    * value.
    */
   private final String sizeSuffix = " (" + CatalogLoader.formatSize(AppConfig.totalSize) + ")";
   private MainScreen app;
   /**
    * Running byte count shared by the worker thread and the label text. It includes the bytes
    * before the first record, so it ends close to the file sizes.
    */
   private int bytesDone;

   public BaseMoveScreen(MainScreen mainScreen) {
      super(MainScreen.getCanvas());
      this.setVisible(false);
      this.app = mainScreen;
      this.titleBar = new MenuBar(this, 36);
      this.titleBar.setListener(mainScreen);
      this.titleBar.setBackgroundColor((byte)-2);
      Theme.applyListStyle(this.titleBar);
      this.statusLabel = new Label(this, 0, 0, this.width, 10, "");
      Theme.applyPlainLabelStyle(this.statusLabel);
      this.jobState = new TaskRunner();
      this.jobState.setTask(this);
   }

   public final boolean accepts(Command2 command) {
      // Only command 4 cancels the copy; every command detaches the dialog from the shared cursor,
      // hides the screen and is reported as handled.
      if (command.getId() == 4) {
         this.jobState.stop();
      }

      this.app.cursor.setDocument(null);
      this.setVisible(false);
      return true;
   }

   public final void activate() {
      // Reset on each activation so a second move starts the counter from zero.
      this.bytesDone = 0;
      this.statusLabel.setText(CatalogLoader.formatSize(this.bytesDone) + this.sizeSuffix);
      if(this.dialog == null) {
         this.dialog = new MenuState();
      }

      this.dialog.clear();
      this.dialog.addItem(Localization.getString("shdd.moveToStorage"), (byte)0, false, false, 0, false, false, true, false, null, true);
      this.app.cursor.setDocument(null);
      this.app.cursor.setParent(this);
      this.app.cursor.setBounds(0, 0, this.getWidth(), this.getHeight() - this.titleBar.getBarHeight());
      this.app.cursor.setListener(null);
      this.app.cursor.setDocument(this.dialog);
      // The cursor is first given the full area above the bar to measure the message, then shrunk
      // to that height so the label can sit 3 pixels below it.
      int contentHeight = this.app.cursor.getTotalHeight();
      this.app.cursor.setBounds(0, 0, this.getWidth(), contentHeight);
      this.statusLabel.setPosition(0, this.app.cursor.getY() + this.app.cursor.getTotalHeight() + 3);
      this.statusLabel.setVisible(true);
      this.titleBar.layout();
      this.setVisible(true);
      this.repaint();
      // Items are cleared and saved before the worker starts, so run begins from that saved state.
      SaveManager.clearItems();
      SaveManager.saveItems();
      // The runner was given this object as its task in the constructor, so this starts run on its
      // own thread.
      this.jobState.startWithPriority(1);
   }

   public final void attachCommand(Command2 command) {
      MenuEntry.attach((MenuEntry)command, this.titleBar);
   }

   // Deletes the index store and the numbered record stores created for the given file until one is missing.
   private static void deleteRecordStores(String path, String storePrefix) {
      String prefix = storePrefix + path.substring(path.length() - 8, path.length() - 4);
      int index = 0;
      try {
         // The index store carries no number; a failure, such as the store not existing, is
         // ignored.
         RecordStore.deleteRecordStore(prefix);
      } catch (RecordStoreException ex) {
      }

      String storeName;
      // Deletes prefix0, prefix1 and so on, stopping at the first store that cannot be deleted.
      // This works because the copy creates the stores with consecutive numbers.
      for(storeName = prefix + index; true; storeName = prefix + index) {
         try {
            RecordStore.deleteRecordStore(storeName);
         } catch (RecordStoreException ex) {
            return;
         }

         ++index;
      }
   }

   public final void run() {
      Animation spinner = this.app.getSpinner();
      spinner.setParent(this);
      spinner.setPosition((this.width - spinner.getWidth()) / 2, (this.height - spinner.getHeight()) / 2);
      spinner.setVisible(true);
      spinner.start();
      String directory = SaveManager.getDirectory();
      // Turns a bare directory into a file URL so that Connector.open accepts it.
      if(directory != null && !directory.startsWith("file:///")) {
         directory = "file:///" + directory;
      }

      String error = null;
      // A missing directory sets the connect error and throws into the IOException handler. result
      // is still 0 there, so the switch keeps this message.
      if(directory == null) {
         error = Localization.getString("shdd.error.failed_to_connect");
      }

      int result = 0;
      String firstPath = null;
      String secondPath = null;

      try {
         if(directory == null) {
            throw new IOException();
         }

         firstPath = directory + AppConfig.smsCodeOne + ".prc";
         // A non-zero code is turned into an IOException so the handler removes partial stores and
         // maps the code to a message. If the copy itself throws on cancel, result stays 0 and no
         // error is set.
         if((result = this.copyPrcToRecordStores(firstPath, AppConfig.prcStoreName)) != 0) {
            throw new IOException();
         }

         // The second file is copied only when fallbackUrl is non-empty, the same condition
         // MoveConfirmScreen uses to list it.
         if(AppConfig.fallbackUrl.length() > 0) {
            if(this.jobState.isCancelled()) {
               deleteRecordStores(firstPath, AppConfig.prcStoreName);
               return;
            }

            secondPath = directory + AppConfig.smsCodeTwo + ".prc";
            if((result = this.copyPrcToRecordStores(secondPath, AppConfig.prcStoreName)) != 0) {
               throw new IOException();
            }
         }

         if(this.jobState.isCancelled()) {
            deleteRecordStores(firstPath, AppConfig.prcStoreName);
            if(secondPath != null) {
               deleteRecordStores(secondPath, AppConfig.prcStoreName);
            }

            return;
         }

         // The new source is saved before the files are deleted. Delete failures are swallowed, so
         // the stores stay in use even if a file remains.
         SaveManager.setPrcSource(1);
         SaveManager.saveItems();

         try {
            FileConnection connection = (FileConnection)Connector.open(firstPath);
            connection.delete();
            connection.close();
            if(secondPath != null) {
               connection = (FileConnection)Connector.open(secondPath);
               connection.delete();
               connection.close();
            }
         } catch (IOException ex) {
         } catch (SecurityException ex) {
         }
      } catch (OutOfMemoryError ex) {
         error = Localization.getString("shdd.out_of_memory");
      } catch (IOException ex) {
         // Either path may be null, depending on how far the copy got before failing.
         if(firstPath != null) {
            deleteRecordStores(firstPath, AppConfig.prcStoreName);
         }

         if(secondPath != null) {
            deleteRecordStores(secondPath, AppConfig.prcStoreName);
         }

         // 1 means the file could not be read and 4 means the index could not be written; any
         // other code leaves error unchanged.
         switch(result) {
         case 1:
            error = Localization.getString("shdd.fileSystemAccessError");
            break;
         case 4:
            error = Localization.getString("shdd.error.cant_write_to_storage");
            break;
         default:
            break;
         }
      } catch (SecurityException ex) {
         error = Localization.getString("shdd.error.failed_to_connect");
      } catch (InvalidRecordIDException ex) {
         error = Localization.getString("shdd.error.cant_write_to_storage");
      } catch (RecordStoreNotFoundException ex) {
         error = Localization.getString("shdd.error.cant_write_to_storage");
      } catch (RecordStoreException ex) {
         error = Localization.getString("shdd.error.cant_write_to_storage");
      } catch (CodeException ex) {
         error = Localization.getString("shdd.error.cant_init_downloaded_prc");
      }

      spinner = this.app.getSpinner();
      spinner.setVisible(false);
      spinner.stop();
      // After a cancel no follow-up command is sent, even if an error was recorded.
      if(this.jobState.isCancelled()) {
         return;
      }

      // Command 16 is fired on success; command 17 shows the stored message and title.
      if(error == null) {
         this.app.executeCommandId(16);
      } else {
         SaveManager.setMessageText(error);
         SaveManager.setMessageTitle(Localization.getString("shdd.error"));
         this.app.executeCommandId(17);
      }

   }

   // Copies the records of a PRC file into record stores; returns 0 on success,
   // 1 when the file cannot be read and 4 when the record table cannot be written.
   private synchronized int copyPrcToRecordStores(String path, String storePrefix) throws IOException, RecordStoreException, CodeException {
      // The base name is derived exactly as in deleteRecordStores, so cleanup finds every store
      // this creates.
      String baseName = storePrefix + path.substring(path.length() - 8, path.length() - 4);
      FileConnection connection = null;
      DataInputStream input = null;
      RecordStore store = null;

      try {
         long fileSize;
         try {
            // The path is URL-encoded before opening. Open and read failures return 1, and the
            // finally block closes whatever did open.
            connection = (FileConnection)Connector.open(IoUtil.urlEncode(path));
            fileSize = connection.fileSize();
            input = connection.openDataInputStream();
         } catch (IOException ex) {
            return 1;
         } catch (SecurityException ex) {
            return 1;
         }

         if (jobState.isCancelled()) {
            throw new IOException();
         }

         // Store 0 is deleted first so no old records shift the record IDs recorded below.
         int storeNumber = 0;
         String recordStoreName = baseName + 0;
         try {
            RecordStore.deleteRecordStore(recordStoreName);
         } catch (RecordStoreNotFoundException e) {
         }
         store = RecordStore.openRecordStore(recordStoreName, true);

         IntTable table;
         try {
            table = this.readRecordHeader(input);
         } catch (IOException ex) {
            return 1;
         }

         // A last offset past the end of the file means the header does not fit the file.
         if(table.offsets[table.count - 1] > fileSize) {
            return 1;
         }

         // The header gives only offsets, so the last record takes the rest of the file. For
         // example, a 5000-byte file whose last offset is 4200 gives a last record of 800 bytes.
         table.sizes[table.count - 1] = (int)(fileSize - table.offsets[table.count - 1]);
         // This is the number of bytes the header read consumed: 76 skipped, 2 for the count and
         // 10 per entry. With 3 entries that is 108, so a first offset of 120 skips 12 bytes.
         int headerSize = 78 + 10 * table.count;

         try {
            if(table.offsets[0] > headerSize && !this.skipBytes(input, table.offsets[0] - headerSize)) {
               return 1;
            }
         } catch (IOException ex) {
            return 1;
         }

         // The header and padding count as done, so the shown total grows toward the full file
         // size.
         this.bytesDone += table.offsets[0];
         DataBuffer buf = new DataBuffer();

         for(int index = 0; index < table.count; ++index) {
            try {
               int chunkSize = table.sizes[index];
               // One buffer is reused for all records and grows only when a record is larger than
               // any before it.
               buf.length = chunkSize;
               if (buf.data == null || buf.length > buf.data.length) {
                  buf.data = new byte[buf.length];
               }

               // A short read raises CodeException 516, which run reports as a downloaded PRC that
               // cannot be set up.
               if (!this.readWithProgress(buf.data, input, chunkSize)) {
                  throw new CodeException(516);
               }
            } catch (IOException ex) {
               return 1;
            }

            Thread.yield();

            try {
               store.addRecord(buf.data, 0, buf.length);
               // The store was emptied before use, so after adding a record the record count
               // equals the new record's ID. The table keeps that ID together with the store
               // number, so each record can be found again.
               table.recordIds[index] = store.getNumRecords();
               table.storeNumbers[index] = storeNumber;
            } catch (RecordStoreException ex) {
               // The current store is full: continue in the next numbered store.
               try {
                  store.closeRecordStore();
               } catch (RecordStoreNotFoundException e) {
               }
               ++storeNumber;
               String nextStore = baseName + storeNumber;
               try {
                  // The next numbered store is emptied first for the same reason as store 0. If
                  // adding fails there too, the exception goes up to run.
                  RecordStore.deleteRecordStore(nextStore);
               } catch (RecordStoreNotFoundException e) {
               }
               store = RecordStore.openRecordStore(nextStore, true);
               store.addRecord(buf.data, 0, buf.length);
               table.recordIds[index] = store.getNumRecords();
               table.storeNumbers[index] = storeNumber;
            }

            // Cancel is checked after each record; the IOException lets run delete what was
            // already written.
            if (jobState.isCancelled()) {
               throw new IOException();
            }
         }

         try {
            store.closeRecordStore();
         } catch (RecordStoreNotFoundException e) {
         }

         try {
            // The table goes in last, as the only record of the unnumbered store. It is not
            // written if the copy fails or is cancelled earlier.
            RecordStore.deleteRecordStore(baseName);
         } catch (RecordStoreNotFoundException e) {
         }
         store = RecordStore.openRecordStore(baseName, true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);

         try {
            table.write(output);
            byte[] data = bytes.toByteArray();
            output.close();
            bytes.close();
            store.addRecord(data, 0, data.length);
         } catch (IOException ex) {
            return 4;
         }

         return 0;
      } finally {
         try {
            if (store != null) {
               try {
                  store.closeRecordStore();
               } catch (RecordStoreException e) {
                  e.printStackTrace();
               }
            }

            if (input != null) {
               input.close();
            }

            if (connection != null) {
               connection.close();
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }

   private IntTable readRecordHeader(DataInputStream input) throws IOException {
      // 76 bytes of the header come before the record count, which is read next as a big-endian
      // 16-bit value.
      if(!skipBytes(input, 76L)) {
         throw new IOException("Invalid header");
      }
      short count = (short)((input.readByte() & 255) << 8 | input.readByte() & 255);
      // The cast to short makes counts above 32767 negative, so they are rejected here together
      // with zero.
      if(count <= 0) {
         throw new IOException("Invalid record count");
      }

      IntTable table = new IntTable(count);

      // Each entry gives a type, an id and a start offset. Cancel is checked after every entry.
      for(int i = 0; i < count; ++i) {
         table.types[i] = ListItem.readIntBE(input);
         table.ids[i] = ListItem.readShortBE(input);
         table.offsets[i] = ListItem.readIntBE(input);
         if(this.jobState.isCancelled()) {
            throw new IOException("Interrupted by user");
         }
      }

      // Offsets must start non-negative and never decrease. Each size is the gap to the next
      // offset, for example offsets 100, 300, 700 give sizes 200 and 400. The last size is left
      // for the caller to fill.
      if(table.offsets[0] < 0) {
         throw new IOException("Invalid record offset");
      }

      for(int i = 0; i < count - 1; ++i) {
         if(table.offsets[i + 1] < table.offsets[i]) {
            throw new IOException("Invalid record offset");
         }

         table.sizes[i] = table.offsets[i + 1] - table.offsets[i];
      }

      return table;
   }

   private boolean readWithProgress(byte[] buffer, InputStream input, int length) throws IOException {
      int totalRead = 0;
      // A negative length means the whole buffer.
      if (length < 0) {
         length = buffer.length;
      }

      int toRead;
      // Each read asks for at most a tenth of AppConfig.totalSize, so the label is refreshed
      // often. With a total of 100000, a 25000-byte record takes at least three reads.
      while ((toRead = input.read(buffer, totalRead, Math.min(length - totalRead, AppConfig.totalSize / 10))) != -1) {
         totalRead += toRead;
         this.bytesDone += toRead;
         this.statusLabel.setText(CatalogLoader.formatSize(this.bytesDone) + this.sizeSuffix);
         this.statusLabel.repaint();
         if (totalRead >= length) {
            break;
         }

         if (this.jobState.isCancelled()) {
            throw new IOException("Interrupted by user.");
         }
      }

      // End of stream before length bytes gives false, which the caller turns into CodeException
      // 516.
      return totalRead == length;
   }

   private boolean skipBytes(DataInputStream input, long length) throws IOException {
      if(length == 0L) {
         return true;
      } else if(!AppConfig.hasLcdLight) {
         long skipped;
         do {
            if((skipped = input.skip(length)) <= 0L) {
               return false;
            }

            length -= skipped;
         } while(length > 0L);

         return true;
      } else if(length == 0L) {
         return true;
      } else {
         // Skip by reading the data in chunks instead of using skip().
         long remaining = length;
         byte[] buffer;
         int readTotal;
         do {
            readTotal = 0;
            int chunk;
            // Lengths beyond the int range are handled in Integer.MAX_VALUE pieces, each read
            // through a buffer of at most 1024 bytes.
            if(remaining > Integer.MAX_VALUE) {
               chunk = Integer.MAX_VALUE;
               remaining -= Integer.MAX_VALUE;
            } else {
               chunk = (int)remaining;
               remaining = 0L;
            }

            buffer = new byte[Math.min(chunk, 1024)];

            do {
               int read = input.read(buffer, 0, Math.min(chunk - readTotal, 1024));
               // End of stream before the skip finishes returns false, and the caller reports the
               // file as unreadable.
               if(read < 0) {
                  return false;
               }

               readTotal += read;
               if(this.jobState.isCancelled()) {
                  throw new IOException("Interrupted by user.");
               }
            } while(readTotal < chunk);
         } while(remaining > 0L);

         return true;
      }
   }
}
