/*
 * Runs one background job per instance for KaraokeMain: either receiving a single SMS from a
 * message connection or downloading a song over HTTP. A message of the form code#number:name is
 * stored as a record, and the user is asked whether to download the song; on confirmation the song
 * is fetched from pushUrl plus the name. Any other message is shown as an alert and stored. A
 * download reads the whole body into memory, puts the song at the front of
 * KaraokeMain.ListSongName, saves the bytes under a prefixed record name and deletes the source
 * record. Throughout, the thread works with the UI by polling KaraokeMain every 50 ms until the
 * display is free or a form has been answered.
 */
package unnamed;

import com.veldetra.KaraokeMain;
import com.veldetra.KaraokeRecord;
import com.veldetra.SongItem;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SongDownloadThread extends Thread {
	private KaraokeMain karaoke;
	public MessageConnection messageConnection = null;
	// Danh dau recordId cua ban tin
	public int recordId;

	// HTTP
	public Message message;
	public Connection connection;
	public HttpConnection httpConnection;

	/**
	 * This is used only by the download constructor's job, that is, when messageConnection is
	 * null.
	 */
	public String songUrl = null;
	public String songName = "";
	public String songCode = "";
	// Danh dau co phai bat thread de nhan sms
	public SongDownloadThread(KaraokeMain karaoke, MessageConnection msgConn) {
		recordId = 0;
		this.karaoke = karaoke;
		this.messageConnection = msgConn;
	}

	// Danh dau co phai bat thread de download nhac
	public SongDownloadThread(KaraokeMain karaoke, String songCode, String songUrl, int recordId) {
		this.karaoke = karaoke;
		messageConnection = null;
		this.songUrl = songUrl;
		this.songCode = songCode;
		this.recordId = recordId;
	}

	public final void run() {
		// Which constructor was used decides the job: a message connection means receive,
		// otherwise download songUrl.
		if (messageConnection != null) {
			receiveSms();
		} else {
			downloadSong(songUrl);
		}
	}

	private void receiveSms() {
		if (!karaoke.isDisplayBusy()) {
			karaoke.showGauge("Receive SMS", "Co tin nhan tu server...");
		}
		String text = "";
		try {
			// receive() blocks this thread until a message arrives.
			message = messageConnection.receive();
			if (message != null) {
				String addr = message.getAddress();
				karaoke.frmGauge.setTitle("From: " + addr);
				if (message instanceof TextMessage) {
					text = ((TextMessage) message).getPayloadText();
				} else {
					byte bytes[];
					StringBuffer multiSMS = new StringBuffer();
					bytes = ((BinaryMessage) message).getPayloadData();
					for (int i = 0; i < bytes.length; i++) {
						// Each byte becomes one char with a value of 0–255; no character-set
						// decoding is done.
						multiSMS.append((char) (bytes[i] & 0xFF));
					}

					text = multiSMS.toString();
				}
			}
		} catch (Exception e) {
			showAlert("Receive SMS", "Tin nhan ve khong dung!");
			return;
		}

		String delimiter = "#";
		int delimiterIndex = text.indexOf(delimiter);
		int colonIndex = text.indexOf(":");
		// The text must have a non-empty code before '#', a ':' after it, and at least one
		// character after ':'. For "AB#12:Song", '#' is at 2 and ':' at 5, giving code AB, number
		// 12 and name Song.
		if  (delimiterIndex > 0 && colonIndex != -1 && delimiterIndex < colonIndex && colonIndex < text.length() - 1) {
			//Phan truoc # la code
			String code = text.substring(0, delimiterIndex);
			//Phan nam giua la ma so
			String number = text.substring(delimiterIndex + 1, colonIndex);
			//Phan sau dau : la ten bai hat
			String songName = text.substring(colonIndex + 1);

			//Code#Code - ma so Number#TimeStamp#Number#SongName
			String recordData = code + delimiter + code + " - ma so " + number;
			recordData += delimiter + AppConfig.currentTimestamp() + delimiter + number + delimiter + songName;
			recordId = KaraokeRecord.appendRecord(recordData);
			// The cached list is reloaded only if KaraokeMain has already loaded it.
			if (recordId != -1 && karaoke.receivedItems != null) {
				karaoke.receivedItems = KaraokeRecord.readRecItems();
				System.gc();
			}
			String downloadUrl = AppConfig.pushUrl.concat(songName);
			int submitDownload = 0;
			try {
				while (karaoke.isDisplayBusy()) {
					sleep(50);
				}
				karaoke.showDownloadSong(code, number);
				//Doi trong khi nguoi dung nhan vào Download/Cancel
				while (submitDownload == 0)
				{
					sleep(50);
					
					// The form returns 0 while it is unanswered and 1 for Download; any other
					// value returns to the previous screen.
					submitDownload = karaoke.getSubmitDownloadForm();
				}

				
				if (submitDownload == 1)
				{
					// The message's number becomes the song code that goes into the saved record
					// name.
					songCode = number;
					downloadSong(downloadUrl);
				}
				else
				{
					karaoke.showResumeScreen();
				}
			} catch (InterruptedException ex) {
				karaoke.showResumeScreen();
			}
		} else {
			String header = "message";
			int i;
			// "News$Hello" gives the header News and the text Hello. A '$' at index 0 is not
			// treated as a separator, so the default header is kept.
			if ((i = text.indexOf("$")) > 0) {
				header = text.substring(0, i);
				text = text.substring(i + 1);
			}
			showAlert("Receive SMS", text);
			//type header#text#date
			String recordData = header + delimiter + text;
			recordData += delimiter + AppConfig.currentTimestamp();
			recordId = KaraokeRecord.appendRecord(recordData);
			if (recordId != -1 && karaoke.receivedItems != null) {
				karaoke.receivedItems = KaraokeRecord.readRecItems();
			}
		}

	}

	private void downloadSong(String downloadUrl) {
		if (!karaoke.isDisplayBusy()) {
			karaoke.showGauge("Get Song", "Dang ket noi de tai bai hat..");
		}
		try {
			// The true flag asks the platform to raise timeout exceptions; any exception here is
			// reported by the outer catch blocks.
			connection = Connector.open(downloadUrl, Connector.READ, true);
			if (connection == null) {
				showAlert("Loi ket noi", "Khong ket noi duoc GPRS hoac duong dan download sai!");
				return;
			}
			httpConnection = (HttpConnection) connection;
			httpConnection.setRequestMethod(HttpConnection.GET);
			httpConnection.setRequestProperty("User-Agent", "SampleKaraoke");

			InputStream inputStream = null;
			int length = 0;
			String size = httpConnection.getHeaderField("Content-Length");
			songName = httpConnection.getHeaderField("Song-Name");
			// The Song-Name header must contain '#'. Only the part before it is kept, with its
			// first letter upper-cased, so "song#x" becomes "Song". A missing header or a missing
			// '#' throws, and the outer catch turns that into an alert.
			songName = songName.substring(0, 1).toUpperCase() + songName.substring(1, songName.indexOf("#"));
			boolean bSongNameExists = false;
			//Neu ten bai hat tim duoc trung voi ten 1 bai da co
			for (int i = 0; i < karaoke.ListSongName.length; i++) {
				if (karaoke.ListSongName[i].name.equals(songName)) {
					bSongNameExists = true;
					break;
				}
			}
			//Thi hoi nguoi dung co muon ghi de hay khong
			if (bSongNameExists) {
				while (karaoke.isDisplayBusy()) {
					sleep(50);
				}
				karaoke.showRenameForm(songName);
				// The rename form is answered either way. bCancelDownload then decides whether to
				// stop before the body is read or to use the new name.
				while (!karaoke.isSubmitRenameForm()) {
					sleep(50);
				}

				if (karaoke.bCancelDownload) {
					return;
				} else {
					songName = karaoke.sNewSongName;
				}
			}

			try {

				if (!karaoke.isDisplayBusy()) {
					karaoke.showGauge("Get Song", "Dang tai bai: " + songName);
				}
				// Open an input stream for the data.
				if (httpConnection.getResponseCode() == HttpConnection.HTTP_OK) {
					inputStream = httpConnection.openInputStream();
				} else {
					showAlert("Loi ket noi", "Loi ket noi GPRS! Response message: " + httpConnection.getResponseMessage());
					return;
				}
				if (inputStream != null && size != null
						&& songName != null && !size.equals("") && !songName.equals("")) {
					length = Integer.parseInt(size);

					///Read the data from the server

					byte[] raw = new byte[length];
					int len = 0;
					int lastLength = 0;
					while (true) {
						try {
							// Each read fills the rest of the buffer. For length 1000, reads of
							// 400 and then 600 leave 0 free, so the next pass breaks. A stream
							// that ends early (-1) also breaks the loop.
							len = inputStream.read(raw, lastLength, raw.length - lastLength);
							if (raw.length - lastLength == 0 || len == -1) {
								break;
							}
							lastLength += len;
							if (!karaoke.isDisplayBusy()) {
								// After 400 of 1000 bytes, the gauge shows 400*100/1000 = 40%.
								karaoke.showGauge("Downloaded: " + (lastLength * 100 / raw.length) + "%",
										"Dang tai bai: " + songName);
							}
						} catch (IOException e) {
							showAlert("Loi ket noi", "Loi ket noi GPRS! Error: " + e.toString());
							return;
						}
					}
					// A body shorter than Content-Length is rejected and nothing is saved.
					if (lastLength == 0 || lastLength < length) {
						showAlert("Loi ket noi", "Loi ket noi GPRS! Khong nhan duoc du lieu.");
						return ;
					}


					try {
						if (!karaoke.isDisplayBusy()) {
							karaoke.showGauge("Tai bai hat", "Dang luu vao bo nho ");
						}
						// The new song goes at index 0, and the existing entries shift down by
						// one.
						SongItem[] tListSongName = new SongItem[karaoke.ListSongName.length + 1];
						tListSongName[0] = new SongItem(songName, songCode);
						for (int i = 1; i < tListSongName.length; i++) {
							tListSongName[i] = karaoke.ListSongName[i - 1];
						}
						karaoke.ListSongName = tListSongName;

						// For the name Song and code 12, the record name is "VASC_Song#12".
						String recordName = AppConfig.filePrefix.concat(songName);
						recordName += "#"+songCode;
						karaoke.kRecord.saveBytes(recordName, raw);
						//Xoa ban tin trong Recordstore
						KaraokeRecord.deleteRecord(recordId);
						if (karaoke.receivedItems != null) {
							karaoke.receivedItems = KaraokeRecord.readRecItems();
							//Tai tu Tin nhan ve: OK cua thong bao quay ve danh sach moi
							if (messageConnection == null) {
								karaoke.showSongUrl();
								karaoke.resumeScreen = karaoke.receivedList;
							}
						}
						showAlert("Tai bai hat",
								"Tai bai hat \"" + songName + "\" thanh cong! Ban hay vao muc quan ly chuong trinh de chon bai hat.");
						System.gc();
					} catch (RecordStoreNotOpenException e) {
						showAlert("Loi recordstore", "Loi chuong trinh! Error: " + e.toString());
					} catch (RecordStoreException e) {
						showAlert("Thong bao", "Khong luu duoc bai hat vi bo nho dien thoai da het (full memory)!");
					} catch (IllegalArgumentException e) {
						showAlert("Loi recordstore", "Loi chuong trinh! Error: " + e.toString());
					} catch (Exception e) {
						showAlert("Loi recordstore", "Loi chuong trinh! Error: " + e.toString());
					}
				} else {
					showAlert("Loi ket noi", "Loi ket noi GPRS! Khong nhan duoc luong du lieu.");
				}
			} catch (IOException e) {
				showAlert("Loi ket noi", "Loi ket noi GPRS! Error: " + e.toString());
			} finally {
				/* Close the streams */
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (Exception ioe) {
				}
				try {
					/* Close the HTTP connection */
					if (httpConnection != null) {
						httpConnection.close();
					}
				} catch (Exception ioe) {
				}
			}
		} catch (IOException e) {
			showAlert("Loi ket noi", "Loi ket noi GPRS! Error: " + e.toString());
		} catch (Exception e) {
			showAlert("Loi ket noi", "Loi ket noi GPRS! Error: " + e.toString());
		} finally {
			/* Close the HTTP connection */
			try {
				if (httpConnection != null) {
					httpConnection.close();
				}
			} catch (Exception ioe) {
			}

		}
	}

	/**
	 * Waits until no other screen is being shown, so this alert does not replace a form that is
	 * still open.
	 */
	private void showAlert(String title, String text) {
		try {
			while (karaoke.isDisplayBusy()) {
				sleep(50);
			}
		} catch (Exception ex) {
		}

		karaoke.showAlert(title, text);

	}
}
