/*
 * Exports a model manager to a zip archive, imports one back, and unpacks other archives into
 * folders. Export writes entries in a fixed order: the stored mimetype first, then header.xml,
 * then model.xml through CvModelXml, then one entry per attachment ticket. Model and attachment
 * entries pass through the PBE when one is given. Import checks mimetype, format and root kind
 * before touching the manager. It then decrypts with a PBE from options or a password dialog,
 * replaces the root's content and stores the attachments. Export and import catch their exceptions
 * and report a CvResult value, with extra data going back through the options map.
 */
package com.zenvitec.cv.xml;

import android.util.Xml;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.PBE;
import com.zenvitec.cv.CvResult;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelModuleInfo;
import com.zenvitec.nt.INtProgressUI;
import com.zenvitec.ui.dialog.UiPasswordDialog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * モデルストアと zip した XML 文書（.atdoc / .atshare）との変換。
 * <p>
 * アーカイブの中身:
 * mimetype（文書の種類。無圧縮で先頭）、header.xml（形式・generator・暗号化・毒きのこ情報など）、
 * model.xml（モデルの木）、attachments/チケット（添付ファイル）。
 * PBE を渡すと model.xml と添付ファイルを暗号化し、header.xml にルートのパスワードハッシュを書く。
 */
public class CvZippedXMLConvertUtils {
	private static final String MIMETYPE_ENTRY = "mimetype";
	private static final String HEADER_ENTRY = "header.xml";
	private static final String MODEL_ENTRY = "model.xml";
	private static final String ATTACHMENT_DIR = "attachments/";
	/**
	 * Highest header format this code reads; an archive with a larger format is refused as
	 * FailEdition.
	 */
	private static final int FORMAT = 1;
	/** 共同編集設定を持つルートモデルのプロパティ */
	private static final String COLLABO_SETTINGS = "MMJNsShareSettings";

	/**
	 * モデルストアをアーカイブに書き出す。
	 * options: attachmentTickets（入れる添付のチケット。無ければ全部）、dropPrivateLayer、
	 * generator（name/product/version。無ければ ModelModuleInfo）、overwriteUpdateDate（更新日時）、
	 * included-recordings（音声の扱い）、PoisonousMushroom（毒きのこ情報）。
	 */
	public static CvResult.Export exportModelManager(
		IModelManager manager, File file, CvZippedXMLKind kind,
		HashMap<String, Object> options, PBE encryptor, INtProgressUI progress)
	{
		// A null map becomes an empty one, so the lookups below need no null checks.
		if (options == null) {
			options = new HashMap<String, Object>();
		}
		IModel root = manager.getRootModel();
		Object ticketsOption = options.get("attachmentTickets");
		// LinkedHashSet drops duplicate tickets and keeps their order. An attachmentTickets
		// collection replaces the manager's list, with each item turned into a string.
		Set<String> tickets = new LinkedHashSet<String>();
		if (ticketsOption instanceof Collection) {
			for (Object t : (Collection<?>)ticketsOption) {
				tickets.add(String.valueOf(t));
			}
		} else {
			tickets.addAll(manager.getAttachmentTickets());
		}

		ZipOutputStream zip = null;
		try {
			// The file is created or truncated here, and any failure from this point deletes it.
			zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			byte[] mime = kind.getMimeType().getBytes(StandardCharsets.UTF_8);
			ZipEntry mimeEntry = new ZipEntry(MIMETYPE_ENTRY);
			CRC32 crc = new CRC32();
			crc.update(mime);
			// A STORED entry needs its size and CRC set before putNextEntry, because
			// ZipOutputStream writes them into the local header; the mimetype can then be read
			// without inflating.
			mimeEntry.setMethod(ZipEntry.STORED);
			mimeEntry.setSize(mime.length);
			mimeEntry.setCrc(crc.getValue());
			zip.putNextEntry(mimeEntry);
			zip.write(mime);
			zip.closeEntry();

			zip.putNextEntry(new ZipEntry(HEADER_ENTRY));
			// Wrapped so nothing the header writer does can close the zip stream.
			writeHeader(new EntryOutputStream(zip), kind, root, options, encryptor != null);
			zip.closeEntry();

			zip.putNextEntry(new ZipEntry(MODEL_ENTRY));
			OutputStream out = entryOutput(zip, encryptor);
			CvModelXml.write(root, out, Boolean.TRUE.equals(options.get("dropPrivateLayer")));
			// Closing ends the encryptor's output if there is one; the EntryOutputStream
			// underneath only flushes, so the zip stays open for the next entry.
			out.close();
			zip.closeEntry();

			int done = 0;
			for (String ticket : tickets) {
				InputStream in = manager.openAttachment(ticket);
				// A ticket without data is logged, skipped and not counted: with 4 tickets and one
				// missing, progress stops at 3/4 = 0.75.
				if (in == null) {
					CmLog.warn("CvZippedXMLConvertUtils.exportModelManager: no attachment " + ticket);
					continue;
				}
				try {
					zip.putNextEntry(new ZipEntry(ATTACHMENT_DIR + ticket));
					out = entryOutput(zip, encryptor);
					copy(in, out);
					out.close();
					zip.closeEntry();
				} finally {
					in.close();
				}
				progress(progress, ++done, tickets.size());
			}
			zip.close();
			// Cleared so the catch below does not close the stream a second time.
			zip = null;
			return CvResult.Export.Success;
		} catch (IOException | RuntimeException ex) {
			CmLog.error(ex, "CvZippedXMLConvertUtils.exportModelManager: " + file);
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException ignored) {
				}
			}
			// The partial archive is removed, so a failed export leaves no file. RuntimeExceptions
			// from CvModelXml or the manager are reported the same way as write errors.
			file.delete();
			return CvResult.Export.FailWrite;
		}
	}

	private static void writeHeader(OutputStream out, CvZippedXMLKind kind, IModel root, Map<String, Object> options, boolean encrypted) throws IOException {
		XmlSerializer s = Xml.newSerializer();
		s.setOutput(out, "UTF-8");
		s.startDocument("UTF-8", true);
		s.startTag(null, "header");
		// Export writes the current FORMAT, so its own archives pass import's format > FORMAT
		// check.
		s.attribute(null, "format", String.valueOf(FORMAT));
		s.attribute(null, "kind", kind.name());
		s.attribute(null, "rootKind", root.getKind());
		Object updateDate = options.get("overwriteUpdateDate");
		if (updateDate != null) {
			s.attribute(null, "updateDate", updateDate.toString());
		}
		Object recordings = options.get("included-recordings");
		if (recordings != null) {
			s.attribute(null, "recordings", recordings.toString());
		}

		s.startTag(null, "generator");
		Object generator = options.get("generator");
		// A generator map becomes attributes of generator, with keys and values turned into
		// strings; otherwise name and version come from ModelModuleInfo.
		if (generator instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>)generator).entrySet()) {
				s.attribute(null, String.valueOf(e.getKey()), String.valueOf(e.getValue()));
			}
		} else {
			ModelModuleInfo info = ModelModuleInfo.getDefaultModelModuleInfo();
			s.attribute(null, "name", info.getProductName());
			s.attribute(null, "version", info.getProductVersion());
		}
		s.endTag(null, "generator");

		// The encryption element alone marks the archive as encrypted for import; its password
		// attribute is optional.
		if (encrypted) {
			s.startTag(null, "encryption");
			// The root's "password" property is copied as it is, and import later hands it to
			// UiPasswordDialog.checkPassword when no decrypter is supplied.
			String passwordHash = root.getPropertyAsString("password");
			if (passwordHash != null) {
				s.attribute(null, "password", passwordHash);
			}
			s.endTag(null, "encryption");
		}

		// Each pair gets its own element, so readHeader can collect them, in order, into a map
		// separate from the header.
		Object mushroom = options.get("PoisonousMushroom");
		if (mushroom instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>)mushroom).entrySet()) {
				s.startTag(null, "mushroom");
				s.attribute(null, "key", String.valueOf(e.getKey()));
				s.attribute(null, "value", String.valueOf(e.getValue()));
				s.endTag(null, "mushroom");
			}
		}
		s.endTag(null, "header");
		s.endDocument();
		s.flush();
	}

	/**
	 * アーカイブを manager へ取り込む（ルートモデルの中身を置き換える）。
	 * options で受け取るもの: doc_decrypter（PBE。無くて暗号化されていればパスワードを尋ねる）、
	 * ProcessCollaboSettingsDelegate（共同編集ノートの設定を調べる ICvProcessCollaboSettings）。
	 * options に返すもの: doc_decrypter（復号に使った PBE）、PoisonousMushroom、
	 * 失敗時は errorCode（CvResult.Import）と、設定の検査が拒否したときの converterErrorCode。
	 */
	public static CvResult.Import importArchivedDoc(
		File file, IModelManager manager, CvZippedXMLKind kind,
		Map<String, Object> options, INtProgressUI progress)
	{
		// A null map becomes an empty one, so the error codes below can always be written, though
		// the caller then cannot see them.
		if (options == null) {
			options = new HashMap<String, Object>();
		}
		CvResult.Import result;
		ZipFile zip = null;
		try {
			zip = new ZipFile(file);
			// The archive is opened here, so an unreadable or non-zip file ends as FailDamaged
			// through the catch below.
			result = importArchive(zip, manager, kind, options, progress);
		} catch (PBE.WrongPasswordException ex) {
			result = CvResult.Import.FailPassword;
		} catch (CmException ex) {
			CmLog.error(ex, "CvZippedXMLConvertUtils.importArchivedDoc: refused");
			// The refusal code carried by the CmException goes back through options next to the
			// FailConverter result.
			options.put("converterErrorCode", ex.getCode());
			result = CvResult.Import.FailConverter;
		} catch (IOException | XmlPullParserException | RuntimeException ex) {
			CmLog.error(ex, "CvZippedXMLConvertUtils.importArchivedDoc: " + file);
			result = CvResult.Import.FailDamaged;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException ignored) {
				}
			}
		}
		// Every non-success result is recorded under errorCode, including those returned without
		// an exception.
		if (result != CvResult.Import.Success) {
			options.put("errorCode", result);
		}
		return result;
	}

	private static CvResult.Import importArchive(
		ZipFile zip, IModelManager manager, CvZippedXMLKind kind,
		Map<String, Object> options, INtProgressUI progress) throws IOException, XmlPullParserException
	{
		ZipEntry mimeEntry = zip.getEntry(MIMETYPE_ENTRY);
		ZipEntry headerEntry = zip.getEntry(HEADER_ENTRY);
		ZipEntry modelEntry = zip.getEntry(MODEL_ENTRY);
		// Any of the three fixed entries missing means damage; attachments are optional.
		if (mimeEntry == null || headerEntry == null || modelEntry == null) {
			return CvResult.Import.FailDamaged;
		}
		InputStream in = zip.getInputStream(mimeEntry);
		String mime;
		try {
			mime = new String(readAll(in), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
		Map<String, String> header = new HashMap<String, String>();
		Map<String, String> mushroom = new LinkedHashMap<String, String>();
		readHeader(zip.getInputStream(headerEntry), header, mushroom);

		IModel root = manager.getRootModel();
		int format;
		try {
			// A missing format attribute makes parseInt(null) throw NumberFormatException too, so
			// it is also FailDamaged.
			format = Integer.parseInt(header.get("format"));
		} catch (NumberFormatException ex) {
			return CvResult.Import.FailDamaged;
		}
		// Refuses another document kind, a newer format such as 2 when FORMAT is 1, or a root of
		// another kind, all before the manager changes.
		if (!kind.getMimeType().equals(mime) || format > FORMAT || !root.getKind().equals(header.get("rootKind"))) {
			return CvResult.Import.FailEdition;
		}

		PBE decrypter = null;
		// The key exists whenever header.xml has an encryption element, with or without a password
		// attribute.
		if (header.containsKey("encryption")) {
			decrypter = (PBE)options.get("doc_decrypter");
			String passwordHash = header.get("encryption.password");
			if (decrypter == null && passwordHash != null) {
				try {
					// Blocks on the password dialog; an interrupt leaves decrypter null, which
					// ends as FailPassword.
					decrypter = UiPasswordDialog.checkPassword(passwordHash);
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
				}
			}
			// No supplied decrypter and no stored hash also ends here, as there is nothing to
			// check a password against.
			if (decrypter == null) {
				return CvResult.Import.FailPassword;
			}
		}

		// ルートの中身を置き換える
		for (String name : root.getPropertyNames()) {
			// Every check above can refuse the archive without touching the manager. From here on,
			// a failure leaves the root holding whatever was read before it.
			root.deleteProperty(name);
		}
		while (root.getFirstChild() != null) {
			root.removeChild(root.getFirstChild());
		}
		in = entryInput(zip, modelEntry, decrypter);
		try {
			// model.xml, decrypted if needed, is rebuilt into the now empty root.
			CvModelXml.read(in, manager);
		} finally {
			in.close();
		}

		// Progress counts every entry, not only attachments: mimetype, header, model and 2
		// attachments give 5 steps of 0.2.
		int count = zip.size();
		int done = 0;
		for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
			ZipEntry entry = e.nextElement();
			if (!entry.isDirectory() && entry.getName().startsWith(ATTACHMENT_DIR)) {
				in = entryInput(zip, entry, decrypter);
				try {
					// The ticket is the entry name after attachments/, the same name export gave
					// it.
					manager.putAttachment(entry.getName().substring(ATTACHMENT_DIR.length()), in);
				} finally {
					in.close();
				}
			}
			progress(progress, ++done, count);
		}

		if (kind == CvZippedXMLKind.AtCollabo) {
			Object delegate = options.get("ProcessCollaboSettingsDelegate");
			IModel settings = root.getPropertyAsModel(COLLABO_SETTINGS);
			// The delegate sees the settings only after the whole document and its attachments are
			// loaded; a CmException raised here reaches importArchivedDoc as FailConverter.
			if (delegate instanceof ICvProcessCollaboSettings && settings != null) {
				((ICvProcessCollaboSettings)delegate).processCollaboSettings(settings);
			}
		}
		if (decrypter != null) {
			// The PBE actually used, supplied or obtained from the dialog, is handed back to the
			// caller.
			options.put("doc_decrypter", decrypter);
		}
		if (!mushroom.isEmpty()) {
			options.put("PoisonousMushroom", mushroom);
		}
		return CvResult.Import.Success;
	}

	// header.xml を読む。ルートの属性はそのまま、子要素の属性は "要素名.属性名" で入れる
	private static void readHeader(InputStream in, Map<String, String> header, Map<String, String> mushroom) throws IOException, XmlPullParserException {
		try {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(in, "UTF-8");
			p.nextTag();
			// Root attributes go in as they are: format="1" becomes format → "1".
			p.require(XmlPullParser.START_TAG, null, "header");
			for (int i = 0; i < p.getAttributeCount(); i++) {
				header.put(p.getAttributeName(i), p.getAttributeValue(i));
			}
			while (p.nextTag() == XmlPullParser.START_TAG) {
				String tag = p.getName();
				if ("mushroom".equals(tag)) {
					mushroom.put(p.getAttributeValue(null, "key"), p.getAttributeValue(null, "value"));
				} else {
					// A child element is recorded by name with an empty value, plus its attributes
					// as name.attribute: <encryption password="h"/> gives encryption → "" and
					// encryption.password → "h".
					header.put(tag, "");
					for (int i = 0; i < p.getAttributeCount(); i++) {
						header.put(tag + "." + p.getAttributeName(i), p.getAttributeValue(i));
					}
				}
				// Children are expected to be empty, so this moves onto the child's end tag before
				// the loop looks for the next one.
				p.nextTag();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * アーカイブ（サンプルやライブラリのパック）をフォルダに展開する。
	 * 先にすべての項目を読んで壊れていないか確かめ、壊れていれば何も書かない。
	 */
	public static CvResult.Import uncompressDocument(File archive, File dir, INtProgressUI progress) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(archive);
			// Each entry is read to the end and discarded, so a decompression error surfaces as
			// IOException before any file is written.
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
				InputStream in = zip.getInputStream(e.nextElement());
				try {
					readAll(in);
				} finally {
					in.close();
				}
			}
		} catch (IOException ex) {
			CmLog.error(ex, "CvZippedXMLConvertUtils.uncompressDocument: " + archive);
			return CvResult.Import.FailDamaged;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException ignored) {
				}
			}
		}
		// The archive is opened a second time for the real extraction.
		return uncompressDocumentNoCkeckAsync(archive, dir, progress);
	}

	/**
	 * アーカイブを確かめずにフォルダへ展開する。
	 */
	public static CvResult.Import uncompressDocumentNoCkeckAsync(File archive, File dir, INtProgressUI progress) {
		ZipFile zip = null;
		try {
			try {
				zip = new ZipFile(archive);
			} catch (IOException ex) {
				CmLog.error(ex, "CvZippedXMLConvertUtils.uncompress: " + archive);
				return CvResult.Import.FailDamaged;
			}
			dir.mkdirs();
			// The trailing separator stops a sibling such as /a/bc from passing the prefix test
			// for /a/b.
			String base = dir.getCanonicalPath() + File.separator;
			int count = zip.size();
			int done = 0;
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
				ZipEntry entry = e.nextElement();
				File out = new File(dir, entry.getName());
				// An entry whose resolved path leaves dir, such as "../x" under /a/b resolving to
				// /a/x, ends the extraction as FailDamaged; files already written stay.
				if (!out.getCanonicalPath().startsWith(base)) {
					CmLog.error("CvZippedXMLConvertUtils.uncompress: entry outside the folder " + entry.getName());
					return CvResult.Import.FailDamaged;
				}
				if (entry.isDirectory()) {
					out.mkdirs();
				} else {
					// Parent folders are made for entries listed without their own directory
					// entries.
					out.getParentFile().mkdirs();
					InputStream in = zip.getInputStream(entry);
					OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
					try {
						copy(in, os);
					} finally {
						in.close();
						os.close();
					}
				}
				progress(progress, ++done, count);
			}
			return CvResult.Import.Success;
		} catch (ZipException ex) {
			CmLog.error(ex, "CvZippedXMLConvertUtils.uncompress: " + archive);
			return CvResult.Import.FailDamaged;
		} catch (IOException ex) {
			CmLog.error(ex, "CvZippedXMLConvertUtils.uncompress: " + dir);
			return CvResult.Import.FailWrite;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	//------------------------------------------------------------------------
	// 下請け
	//------------------------------------------------------------------------
	/** zip の項目へ書く（閉じても zip は閉じない） */
	private static class EntryOutputStream extends FilterOutputStream {
		EntryOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// FilterOutputStream's own block write goes one byte at a time; passing the whole
			// block on avoids that.
			out.write(b, off, len);
		}

		@Override
		public void close() throws IOException {
			// Only flushes: the zip stream stays open, and the entry ends with closeEntry.
			flush();
		}
	}

	private static OutputStream entryOutput(ZipOutputStream zip, PBE encryptor) throws IOException {
		OutputStream out = new EntryOutputStream(zip);
		// Without an encryptor the entry is written plain. With one, the encrypted stream wraps
		// EntryOutputStream, so closing it still leaves the zip open.
		return (encryptor == null) ? out : encryptor.encrypt(out);
	}

	private static InputStream entryInput(ZipFile zip, ZipEntry entry, PBE decrypter) throws IOException {
		InputStream in = zip.getInputStream(entry);
		return (decrypter == null) ? in : decrypter.decrypt(in);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Copies in 64 KiB blocks until read returns -1, and closes neither stream.
		byte[] buffer = new byte[64 * 1024];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	private static void progress(INtProgressUI progress, int done, int count) {
		// A zero count is skipped to avoid dividing by zero; otherwise the fraction done/count is
		// reported, e.g. 3 of 4 gives 0.75.
		if (progress != null && count > 0) {
			progress.progress((float)done / count);
		}
	}
}
