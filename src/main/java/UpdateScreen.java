/*
 * Runs an online update check, or the update path, on a TaskRunner and shows the result in the
 * host's shared cursor view. activate shows a connecting message, leaves only the back command on
 * the menu bar and starts the loader. run fetches the compressed catalog over HTTP, following
 * redirects, and shows read progress in statusLabel. It then inflates and parses the catalog,
 * stores it in the record store and settings, and either hands off to host command 26 or builds a
 * report with a link for the app's own entry. onFocusChanged tracks the focused link, which
 * accepts opens.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import com.jcraft.jzlib.InflaterInputStream;

import app.widget.Animation;
import app.widget.IoUtil;
import app.widget.Label;
import app.widget.MenuBar;
import app.widget.Widget;
import app.ui.Command2;
import app.ui.Node;

public final class UpdateScreen extends Widget implements Node, LinkListener,
		Runnable {

	/**
	 * Owner whose cursor view, spinner and command table this screen borrows. The cursor is
	 * shared, so run checks it is still parented here before changing it.
	 */
	private MainScreen host;
	private MenuBar menuBar;
	private Label titleLabel;
	private Label statusLabel;

	/**
	 * Created once with this screen as its task and started on each activate. run polls
	 * isCancelled between steps so that command 4 can abandon the work.
	 */
	private TaskRunner loader;

	/**
	 * Link of the currently focused report item, or null. onFocusChanged sets it and accepts opens
	 * it.
	 */
	private String url;
	/**
	 * True shows a report of the catalog; false ends by executing host command 26 instead.
	 */
	private final boolean checkOnly;


	/**
	 * Key events go straight to the shared cursor view, which holds this screen's content.
	 */
	public final boolean onKey(int keyCode, int action) {
		return host.cursor.onKey(keyCode, action);
	}


	public final boolean onKeyRepeat(int keyCode, int action) {
		return host.cursor.onKeyRepeat(keyCode, action);
	}


	public final boolean onKeyUp(int keyCode, int action) {
		return host.cursor.onKeyUp(keyCode, action);
	}


	public UpdateScreen(MainScreen host, boolean checkOnly) {
		super(MainScreen.getCanvas());

		setVisible(false);

		this.checkOnly = checkOnly;
		this.host = host;

		menuBar = new MenuBar(this, 36);
		menuBar.setListener(host);
		menuBar.setCornerRadius(-2);
		Theme.applyListStyle(menuBar);

		titleLabel = new Label(this, 0, 0, width, 10, "");
		Theme.applyHintStyle(titleLabel);

		statusLabel = new Label(this, 0, 0, width, 10, "");
		Theme.applyPlainLabelStyle(statusLabel);

		loader = new TaskRunner();
		loader.setTask(this);
	}


	public final void attachCommand(Command2 cmd) {}


	public final void activate() {
		MenuState menuState = new MenuState();
		menuState.addItem(Localization.getString("shdd.network_phase_1"),
						  (byte) 1, true, false, 0, true, false, true, false, null, true);
		host.cursor.setDocument(null);
		host.cursor.setParent(this);
		// The cursor first gets the full bounds, then is resized below to its content height under
		// the title once its document is set.
		host.cursor.setBounds(0, 0, getWidth(), getHeight());
		host.cursor.setListener(null);
		host.cursor.setDocument(menuState);

		int cursorHeight = host.cursor.getTotalHeight();
		host.cursor.setBounds(0, titleLabel.getY() + titleLabel.getHeight(), getWidth(), cursorHeight);
		statusLabel.setVisible(false);

		MenuEntry cmdBack = (MenuEntry) host.findCommand(4);
		MenuEntry cmdOpenLink = (MenuEntry) host.findCommand(34);
		MenuEntry cmdOptions = (MenuEntry) host.findCommand(15);

		// All three commands are detached first so repeated activations leave no stale entries;
		// only command 4 is attached while loading.
		MenuEntry.detach(cmdBack, menuBar);
		MenuEntry.detach(cmdOpenLink, menuBar);
		MenuEntry.detach(cmdOptions, menuBar);
		MenuEntry.attach(cmdBack, menuBar);

		titleLabel.setText(checkOnly ? Localization.getString("IDS_MENU_CHECK_UPDATES")
									 : Localization.getString("update"));
		menuBar.layout();

		setVisible(true);
		repaint();

		loader.start();
	}


	/**
	 * Command 4 cancels the loader and falls through to hide the screen. Command 34 with a focused
	 * link asks the platform to open it and keeps the screen, returning false if the platform
	 * refuses. Command 34 without a link hides the screen like any other command.
	 */
	public final boolean accepts(Command2 cmd) {
		if (cmd.getId() == 4) {
			loader.stop();
		} else if (cmd.getId() == 34 && url != null) {
			try {
				((MIDlet) host.getApp()).platformRequest(IoUtil.urlEncode(url));
				return true;
			} catch (ConnectionNotFoundException ex) {
				ex.printStackTrace();
				return false;
			} catch (SecurityException ex) {
				ex.printStackTrace();
				return false;
			}
		}

		// Every path that reaches here hides the screen and detaches the shared cursor's document
		// and listener.
		setVisible(false);
		host.cursor.setDocument(null);
		host.cursor.setListener(null);
		return true;
	}


	/**
	 * A non-null link is routed through command 34, so it opens the url that onFocusChanged
	 * stored, the same way as the menu item.
	 */
	public final void onLinkSelected(String link) {
		if (link != null) {
			host.executeCommandId(34);
		}
	}


	public final void onFocusChanged(boolean contentSelected, String containingLink) {
		MenuEntry entry = (MenuEntry) host.findCommand(34);
		MenuEntry.detach(entry, menuBar);

		// The url is cleared and command 34 removed first, so both come back only while a link is
		// focused.
		url = null;
		if (contentSelected && containingLink != null) {
			MenuEntry.attach(entry, menuBar);
			url = containingLink;
		}
		menuBar.repaint();
	}



	public final void run() {
		String requestUrl = "http://updates.example/fcgid/sou.fcg"
					  + "?protocol=4"
					  + "&shell_id=7404"
					  + "&brand_mod=dictfrominet_mod"
					  + "&catalog_id=82"
					  + "&catalog_ver=" + SaveManager.getCatalogVersion()
					  + "&compress=1";
		// If the property is present with any value, a development flag is added to the query.
		String dev = ((MIDlet) host.getApp()).getAppProperty("shdd.sou.development");
		if (dev != null) {
			requestUrl = requestUrl + "&development=1";
		}

		HttpConnection httpConn = null;
		InputStream connStream = null;
		InflaterInputStream zStream = null;
		ByteArrayInputStream inputStream = null;
		int failure = 0;
		String errorMessage = null;
		Animation spinner = host.getSpinner();
		spinner.setParent(this);
		spinner.setPosition((width - spinner.getWidth()) / 2, (height - spinner.getHeight()) / 2);
		spinner.setVisible(true);
		spinner.start();


		try {
			String connUrl = requestUrl;
			httpConn = (HttpConnection) Connector.open(IoUtil.urlEncode(connUrl));
			// follow redirects until a final response arrives
			while (httpConn.getResponseCode() == HttpConnection.HTTP_MOVED_PERM ||
				   httpConn.getResponseCode() == HttpConnection.HTTP_MOVED_TEMP) {
				connUrl = httpConn.getHeaderField("location");
				if (connUrl == null) {
					connUrl = httpConn.getHeaderField("Location");
				}
				if (connUrl == null) {
					throw new IOException("wrong redirect response!");
				}
				if (connUrl.startsWith("/") || connUrl.startsWith("\\")) {
					connUrl = httpConn.getHost() + connUrl;
				}
				if (!connUrl.startsWith("http://")) {
					connUrl = "http://" + connUrl;
				}
				// The previous connection is closed before the next is opened, so only one is held
				// at a time.
				httpConn.close();
				httpConn = (HttpConnection) Connector.open(connUrl);
			}
			// Any final status other than 200 is reported by the IOException handler as a
			// connection failure.
			if (httpConn.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException();
			}

			connStream = httpConn.openInputStream();

			MenuState menuState = new MenuState();
			if (checkOnly) {
				menuState.addItem(Localization.getString("IDS_STATUS_CHECK_UPDATE_IN_PROGRESS"),
								  (byte) 1, true, false, 0, true, false, true, false, null, true);
			} else {
				menuState.addItem(Localization.getString("data_processing"),
								  (byte) 1, true, false, 0, true, false, true, false, null, true);
			}
			// Returning inside the try still runs the finally block, but it skips the menu bar
			// change and the error display after it.
			if (loader.isCancelled()) {
				return;
			}
			// The cursor is shared, so it is only updated while it is still parented here and this
			// screen is visible.
			if (host.cursor.getParent() == this && isVisible()) {
				host.cursor.setDocument(menuState);
				int cursorHeight = host.cursor.getTotalHeight();
				host.cursor.setBounds(0, titleLabel.getY() + titleLabel.getHeight(), getWidth(), cursorHeight);
				statusLabel.setText("");
				statusLabel.setPosition(0, host.cursor.getY() + host.cursor.getHeight() + 3);
				statusLabel.setVisible(true);
			}
			host.cursor.repaint();
			byte[] buf = null;
			// The whole body is buffered, so a response without a length (-1) fails as a
			// connection error.
			int length = (int) httpConn.getLength();
			if (length >= 0) {
				buf = new byte[length];
				// A short read fails only when the loader is not cancelled; a cancelled read
				// reaches the check below and returns.
				if (!readResponse(buf, connStream) && !loader.isCancelled()) {
					throw new IOException();
				}
			} else {
				throw new IOException();
			}

			if (loader.isCancelled()) {
				return;
			}

			inputStream = new ByteArrayInputStream(buf);
			// The buffered body is inflated as a zlib stream while the catalog is parsed.
			zStream = new InflaterInputStream(inputStream);
			UpdateInfo info = new UpdateInfo();
			CatalogLoader.parseCatalog(zStream, info, false);

			// A catalog with entries replaces the stored record and the saved version. With no
			// entries and no texts, the stored state is loaded instead. With texts only, those
			// texts replace the stored state's texts and the result is saved, keeping the stored
			// version.
			if (info.entries.size() != 0) {
				RecordStore rs = RecordStore.openRecordStore(AppConfig.catalogStoreName, true);
				try {
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					DataOutputStream outputStream = new DataOutputStream(os);
					info.writeTo(outputStream);
					byte[] rec = os.toByteArray();
					outputStream.close();
					os.close();
					// The catalog is kept as a single record: record 1 is overwritten once any
					// record exists, otherwise a record is added.
					if (rs.getNumRecords() > 0) {
						rs.setRecord(1, rec, 0, rec.length);
					} else {
						rs.addRecord(rec, 0, rec.length);
					}
				} finally {
					rs.closeRecordStore();
				}

				SaveManager.setCatalogVersion(info.version);
				SaveManager.setCatalogSize(info.entries.size());
				SaveManager.saveSettings();

			} else if (info.description == null && info.changes == null
					   && info.conditions == null) {
				// If this yields null, info becomes null and the entry search below is skipped.
				info = CatalogLoader.loadState();
			} else {
				UpdateInfo prev = CatalogLoader.loadState();
				if (prev != null) {
					prev.changes = info.changes;
					prev.conditions = info.conditions;
					prev.description = info.description;
					// With no stored state, the fresh info and its empty entry list are saved
					// instead.
					info = prev;
				}
				RecordStore rs = RecordStore.openRecordStore(AppConfig.catalogStoreName, true);
				try {
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					DataOutputStream outputStream = new DataOutputStream(os);
					info.writeTo(outputStream);
					byte[] rec = os.toByteArray();
					outputStream.close();
					os.close();
					if (rs.getNumRecords() > 0) {
						rs.setRecord(1, rec, 0, rec.length);
					} else {
						rs.addRecord(rec, 0, rec.length);
					}
				} finally {
					rs.closeRecordStore();
				}
				SaveManager.setCatalogSize(info.entries.size());
				SaveManager.saveSettings();
			}

			// look for this application's entry, starting from the end of the catalog
			UpdateEntry entry = null;
			if (info != null) {
				String updated = ((MIDlet) host.getApp()).getAppProperty("shdd.sou.updated");
				for (int i = info.entries.size() - 1; i >= 0; --i) {
					UpdateEntry candidate = (UpdateEntry) info.entries.elementAt(i);
					// Only the last entry with the app's code is examined. If its date differs
					// from a fixed date value, it is taken at once. If it matches, it is taken
					// only when the shdd.sou.updated property is set to a different date.
					if (candidate.productId == AppConfig.appCode) {
						if (!candidate.date.equals("2011-07-25")) {
							entry = candidate;
							break;
						}
						if (updated != null && !candidate.date.equals(updated)) {
							entry = candidate;
						}
						break;
					}
				}
			}

			if (!checkOnly) {
				UpdateInfo state = CatalogLoader.loadState();

				// The update path needs stored state; without it, the IllegalStateException
				// handler reports a generic error.
				if (state == null || state.entries == null) {
					throw new IllegalStateException();
				}

				// Command 26 takes over from here, and returning skips the menu bar reset after
				// the try block.
				host.executeCommandId(26);
				return;

			} else {

				boolean empty = true;
				MenuState report = new MenuState();
				if (entry != null) {
					// Each header text longer than two characters, with the title trimmed first,
					// adds a heading and a body. A blank spacer goes in front when items already
					// precede it.
					if (info != null && info.title != null && info.title.trim().length() > 2) {
						report.addItem(info.title, (byte) 2, false, false, 0, true, false, false, false, null, true);
					}
					if (info.description != null && info.description.length() > 2) {
						if (report.blocks.size() > 0) {
							report.addItem("", (byte) 2, false, false, 0, true, false, false, false, null, false);
						}
						report.addItem(Localization.getString("IDS_DESCRIPTION_STR"),
										   (byte) 2, true, false, 0, true, false, false, false, null, true);
						report.addItem(info.description, (byte) 2, false, false, 0, true, false, false, false, null, true);
					}
					if (info.changes != null && info.changes.length() > 2) {
						if (report.blocks.size() > 0) {
							report.addItem("", (byte) 2, false, false, 0, true, false, false, false, null, false);
						}
						report.addItem(Localization.getString("IDS_CANGES_STR"),
										   (byte) 2, true, false, 0, true, false, false, false, null, true);
						report.addItem(info.changes, (byte) 2, false, false, 0, true, false, false, false, null, true);
					}
					if (info.conditions != null && info.conditions.length() > 2) {
						if (report.blocks.size() > 0) {
							report.addItem("", (byte) 2, false, false, 0, true, false, false, false, null, false);
						}
						report.addItem(Localization.getString("IDS_CONDITION_STR"),
										   (byte) 2, true, false, 0, true, false, false, false, null, true);
						report.addItem(info.conditions, (byte) 2, false, false, 0, true, false, false, false, null, true);
					}
					if (report.blocks.size() > 0) {
						report.addItem("", (byte) 0, false, false, 0, true, false, false, false, null, false);
					}

					// The entry's localized text, falling back to English, is added as a link to
					// entry.url, followed by its formatted size in parentheses.
					report.addItem(entry.getText(Localization.getLocale().getName()),
									   (byte) 2, false, false, 255,
									   true, true, false, true, entry.url, true);

					report.addItem(" (" + CatalogLoader.formatSize(entry.size) + ").",
									   (byte) 2, false, false, 0, false, false, false, false, null, true);
				}
				if (report.blocks.size() > 0) {
					empty = false;
				}

				// Without a matching entry nothing was added above, so the message about using the
				// newest version is shown.
				if (empty) {
					report.addItem(Localization.getString("IDS_MSG_USE_NEWEST_VERSION"),
									   (byte) 2, false, false, 0, true, false, false, false, null, true);
				}


				boolean interrupted = false;
				if (loader.isCancelled()) {
					interrupted = true;
				}
				if (!interrupted) {
					if (host.cursor.getParent() == this && isVisible()) {
						statusLabel.setVisible(false);
						// The report fills the space between the title and the menu bar, and this
						// screen becomes the listener for link focus and selection.
						host.cursor.setBounds(0, titleLabel.getY() + titleLabel.getHeight(), width,
											  height - (titleLabel.getY() + titleLabel.getHeight())
											  - menuBar.getBarHeight());
						host.cursor.setListener(this);
						host.cursor.setDocument(report);
						host.cursor.repaint();
					}
				}
				if (interrupted) {
					return;
				}
			}
		} catch (OutOfMemoryError e) {
			errorMessage = Localization.getString("shdd.out_of_memory");
			failure = 2;
		} catch (IOException e) {
			errorMessage = Localization.getString("shdd.error.failed_to_connect");
			failure = 1;
		} catch (SecurityException e) {
			errorMessage = Localization.getString("shdd.error.failed_to_connect");
			failure = 1;
		} catch (InvalidRecordIDException e) {
			errorMessage = Localization.getString("shdd.error.cant_write_to_storage");
			failure = 2;
		} catch (RecordStoreNotFoundException e) {
			errorMessage = Localization.getString("shdd.error.cant_write_to_storage");
			failure = 2;
		} catch (RecordStoreException e) {
			errorMessage = Localization.getString("shdd.error.cant_write_to_storage");
			failure = 2;
		} catch (IllegalStateException e) {
			errorMessage = Localization.getString("shdd.error");
			failure = 2;
		} finally {
			try {
				if (connStream != null) {
					connStream.close();
				}
				if (httpConn != null) {
					httpConn.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (zStream != null) {
				try {
					zStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			spinner = host.getSpinner();
			spinner.setVisible(false);
			spinner.stop();
		}


		// After the check finishes or fails, command 4 is replaced on the menu bar by command 15.
		MenuEntry cmdBack = (MenuEntry) host.findCommand(4);
		MenuEntry cmdOptions = (MenuEntry) host.findCommand(15);
		MenuEntry.detach(cmdBack, menuBar);
		MenuEntry.detach(cmdOptions, menuBar);
		MenuEntry.attach(cmdOptions, menuBar);
		menuBar.repaint();

		// An error is shown only while this screen is still in front. The message goes through
		// SaveManager, and failure 1 runs command 16 while failure 2 runs command 17.
		if (host.cursor.getParent() == this && isVisible() && errorMessage != null) {
			SaveManager.setMessageText(errorMessage);
			SaveManager.setMessageTitle(Localization.getString("shdd.error"));
			if (failure == 1) {
				host.executeCommandId(16);
				return;
			} else {
				host.executeCommandId(17);
				return;
			}
		}
	}


	/**
	 * Fills buf in chunks of at most 1024 bytes, updating the progress label after each one. It
	 * returns true only when exactly buf.length bytes arrived; for example, a 2500-byte body reads
	 * 1024, 1024 and 452 and stops when the buffer is full. It returns false on cancellation or an
	 * early end of stream. An empty buffer requests zero bytes and returns true.
	 */
	private boolean readResponse(byte[] buf, InputStream stream) throws IOException {
		int offset = 0;
		int blockSize = 1024;
		int bytesRead = 0;
		int totalRead = 0;
		String totalText = " (" + CatalogLoader.formatSize(buf.length) + ")";

		while ((bytesRead = stream.read(buf, offset, Math.min(buf.length - offset, blockSize))) != -1) {
			offset += bytesRead;
			totalRead += bytesRead;
			statusLabel.setText(CatalogLoader.formatSize(totalRead) + totalText);
			statusLabel.repaint();
			if (offset >= buf.length) {
				break;
			}
			if (loader.isCancelled()) {
				return false;
			}
		}
		return offset == buf.length;
	}
}
