/*
 * Copies pages out of a note into a temporary paste area and later pastes them into the current
 * note. copyPages puts each page's file in a temp directory and writes a temp file holding a JSON
 * description of the pages, framed by marker values. hasPastePage checks the trailing marker.
 * pastePages reads the JSON back, copies each page file into the current note's resource
 * directory, fixes its PDF or background image link, and inserts it. A static flag and the panel
 * manager's busy state are held for the whole paste.
 */
package com.obtenor.paint.core;

import android.graphics.Bitmap;

import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.gson.CopyPageInfo;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.PageInfo;
import com.obtenor.paint.gson.user.PageStorageInfo;
import com.obtenor.paint.io.DisplaySettings;
import com.obtenor.paint.io.NoteFileHelper;
import com.obtenor.paint.d.NoteVersions;
import com.obtenor.paint.pdf.PdfHelper;
import com.obtenor.paint.serializable.ByteArrayInput;
import com.obtenor.paint.serializable.NoteDeserializer;
import com.obtenor.paint.serializable.SerialOutput;
import com.obtenor.paint.utils.BitmapUtils;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PanelManagerPageExtend {
	/**
	 * Static, so it blocks a second paste from any panel manager while one is running; in that
	 * case pastePages returns 3.
	 */
	private static boolean pasting = false;

	public static void copyPages(PanelManager panelManager, NoteInfo noteInfo,
			List<Page> pages) {

		// Failures are only logged. Because the trailing marker is written last, a copy that stops
		// before it leaves a file that hasPastePage rejects.
		try {
			File file = new File(PanelManager.PASTER_PAGE_TEMP_FILE_PATH());
			File dirFile = new File(PanelManager.PASTER_PAGE_TEMP_FILE_DIR());

			if (file.exists()) {
				file.delete();
			} else {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}

			SerialOutput output = new NoteDeserializer(
					PanelManager.PASTER_PAGE_TEMP_FILE_PATH());

			int pageCount = pages.size();

			List<PageStorageInfo> pageStorageInfos = new ArrayList<>();

			// File layout: marker, copy info JSON, offset of the JSON, marker
			Utils.writeToStream(4660, output);

			// Each page is released (a changed page is written first) and its file is then copied
			// into the temp directory, so callers must not keep using the pages they passed in.
			for (Page page : pages) {
				page.release();
				NoteFileHelper.copyPageFile(panelManager, page.getPath(),
						dirFile.getAbsolutePath(), false);

				PageStorageInfo pageStorageInfo = new PageStorageInfo();
				pageStorageInfo.setId(page.pageInfo.id);
				pageStorageInfo.setPdfPath(noteInfo.getPdfPath());
				pageStorageInfos.add(pageStorageInfo);
			}

			// So far only the leading marker has gone to this output, since the loop writes to
			// page files. This size is therefore the byte offset where the JSON begins, and
			// pastePages seeks straight to it.
			int jsonLength = output.size();

			CopyPageInfo copyPageInfo = new CopyPageInfo();
			copyPageInfo.setPages(pageStorageInfos);
			copyPageInfo.setNoteType(noteInfo.type.ordinal());
			copyPageInfo.setNotePath(noteInfo.getNotePath());
			copyPageInfo.setCount(pageCount);
			copyPageInfo.setResPath(noteInfo.getResWithDir());

			Utils.writeOutputStreamString(output,
					Utils.gsonToString(copyPageInfo));

			Utils.writeToStream(jsonLength, output);

			Utils.writeToStream(4660, output);

			output.close();
		} catch (Exception e) {
			XLog.error("copyPages", e);
		}
	}

	/**
	 * Reads only the last four bytes and returns true when they equal the marker; a missing, short
	 * or unreadable file gives false. The JSON is not checked, so true does not mean pastePages
	 * will succeed.
	 */
	public static boolean hasPastePage() {
		try {

			File file = new File(PanelManager.PASTER_PAGE_TEMP_FILE_PATH());
			if (!file.exists()) {
				return false;
			}

			ByteArrayInput is = new ByteArrayInput(
					PanelManager.PASTER_PAGE_TEMP_FILE_PATH());
			byte[] buff = new byte[4];

			long offset = is.length() - 4;
			is.seek(offset);
			int tag = Utils.readInputStreamInt(is, buff);

			if (tag != 4660) {
				return false;
			}


			return true;

		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns 3 if a paste is already running and 4 if the trailing marker is missing or the JSON
	 * does not parse into copy info. Returns 1 when pasting non-infinite pages into an infinite
	 * note, 2 for the reverse, and 0 otherwise, even when an error stops the loop partway. Every
	 * page is inserted at the same index.
	 */
	public static int pastePages(final PanelManager panelManager, int index) {

		if (pasting) {
			return 3;
		}

		pasting = true;

		// Every return path below clears busy and pasting again, so later pastes are not blocked.
		panelManager.setBusy(true);

		String jsonStr;

		try {

			ByteArrayInput is = new ByteArrayInput(
					PanelManager.PASTER_PAGE_TEMP_FILE_PATH());
			byte[] buff = new byte[4];
			CopyPageInfo copyPageInfo;

			long offset = is.length() - 4;
			is.seek(offset);
			int tag = Utils.readInputStreamInt(is, buff);

			if (tag != 4660) {
				panelManager.setBusy(false);
				pasting = false;
				return 4;
			}

			// The int just before the trailing marker is the JSON's start offset. For a file of N
			// bytes, the marker sits at N-4 and the offset at N-8, and the JSON is read from that
			// offset.
			offset = is.length() - 4 - 4;
			is.seek(offset);
			int jsonLen = Utils.readInputStreamInt(is, buff);
			is.seek(jsonLen);

			jsonStr = Utils.readInputStreamString(is);

			Object object = Utils.stringToGson(jsonStr, CopyPageInfo.class);

			if (object instanceof CopyPageInfo) {
				copyPageInfo = (CopyPageInfo) object;
			} else {
				panelManager.setBusy(false);
				pasting = false;
				return 4;
			}

			int oldCurrPageIndex = panelManager.getCurrentPageIndex();

			int pageCount = copyPageInfo.getCount();
			List<PageStorageInfo> pages = copyPageInfo.getPages();

			NoteInfo dstNoteInfo = panelManager.getNoteInfo();

			String dstPdfPath = dstNoteInfo.getPdfPath();

			if (dstNoteInfo.type == NoteInfo.NoteType.infinite
					&& copyPageInfo.getNoteType() != NoteInfo.NoteType.infinite
							.ordinal()) {
				panelManager.setBusy(false);
				pasting = false;
				return 1;
			}

			if (dstNoteInfo.type != NoteInfo.NoteType.infinite
					&& copyPageInfo.getNoteType() == NoteInfo.NoteType.infinite
							.ordinal()) {
				panelManager.setBusy(false);
				pasting = false;
				return 2;
			}

			NoteInfo noteInfo = panelManager.getNoteInfo();
			String dstResPath = noteInfo.getResWithDir();

			Page newPage;

			// When copyPageFile returns null for the temp file (named by the page id plus the page
			// suffix), that page is skipped and not inserted.
			for (PageStorageInfo pageStorageInfo : pages) {

				newPage = new Page(panelManager);

				newPage.setVersion(NoteVersions.latest.getVersion());

				String path = NoteFileHelper.copyPageFile(panelManager,
						PanelManager.PASTER_PAGE_TEMP_FILE_DIR() + "/"
								+ pageStorageInfo.getId()
								+ Page.fileSuffix, dstResPath, true);

				if (path == null) {
					continue;
				}

				newPage.setPath(path);
				// The page was just copied from disk, so it starts unmodified, with nothing to
				// save.
				newPage.setModified(false);
				newPage.setNeedSave(false);

				newPage.load(path);

				newPage.getState().origin = false;

				if (newPage.isDocumentPage()) {

					String srcPdfPath = pageStorageInfo.getPdfPath();
					// When the source uses the same PDF as the destination, the page keeps
					// pointing into the note's own document. Its separate document page, and the
					// first material's resources, are released.
					if (srcPdfPath.equals(dstPdfPath)) {
						newPage.pageInfo.type = NoteInfo.PageType.document;
						if (newPage.documentPage != null && newPage.documentPage.getMaterials().size() > 0) {
							((Material) newPage.documentPage.getMaterials().get(0)).free();
						}
						newPage.documentPage = null;
					} else {

						File srcFile = new File(pageStorageInfo.getPdfPath());
						if (srcFile.exists()) {
							File dstFile = new File(dstPdfPath);

							boolean success = false;
							// getIndex() + 1 is passed as the page to take, so a page at index 0
							// takes page 1 of the source PDF. The merged PDF is then reopened and
							// replaces the note's first document, and docIndex becomes its last
							// page; for example, 6 pages gives docIndex 5.
							if (dstFile.exists() && dstFile.length() > 0) {
								success = PdfHelper.pdfPageEditor.appendPages(
										dstPdfPath, srcFile.getAbsolutePath(),
										Collections.singletonList(newPage
												.getIndex() + 1));

								if (success) {
									Note note = panelManager.getNote();
									NoteDocument noteDocument = DisplaySettings
											.openDocument(new File(
															dstPdfPath),
													note.noteInfo.pdfPassword);

									if (!note.documents.isEmpty()) {
										NoteDocument doc = note.documents
												.get(0);
										doc.close();
									}

									note.documents.clear();
									note.documents.add(noteDocument);

									newPage.pageInfo.docIndex = noteDocument
											.getPageCount() - 1;
								}
							} else {

								// With no usable destination PDF, the page is extracted into a
								// dot-prefixed PDF named after the note in its resource directory.
								// That PDF becomes the note's document and turns the note into a
								// document note.
								String desPdfPath = dstResPath
										+ "/."
										+ FileUtils.getFileNameWithoutSuffix(noteInfo
												.getNotePath()) + ".pdf";

								success = PdfHelper.pdfPageEditor
										.extractPages(srcFile.getAbsolutePath(),
												Collections.singletonList(newPage
														.getIndex() + 1), desPdfPath);
								if (success) {
									NoteDocument noteDocument = DisplaySettings
											.openDocument(new File(
															desPdfPath),
													noteInfo.pdfPassword);

									Note note = panelManager.getNote();
									if (!note.documents.isEmpty()) {
										NoteDocument doc = note.documents
												.get(0);
										doc.close();
									}

									note.documents.clear();
									note.documents.add(noteDocument);

									newPage.pageInfo.docIndex = note.documents
											.get(0).getPageCount() - 1;

									note.noteInfo.type = NoteInfo.NoteType.document;
								}
							}

							if (!success) {
								// Fall back to rendering the source PDF page as an image
								newPage.pageInfo.type = NoteInfo.PageType.image;

								NoteDocument noteDocument = DisplaySettings
										.openDocument(new File(
														pageStorageInfo
																.getPdfPath()),
												noteInfo.pdfPassword);
								// The page is rendered at its own width and height, saved as a PNG
								// at its background image path, and its document name is cleared.
								// If the source PDF cannot be opened, nothing is rendered, but the
								// page is still inserted as an image page.
								if (noteDocument != null) {
									Bitmap bitmap = DisplaySettings
											.renderPage(
													noteDocument,
													newPage.pageInfo.docIndex,
													(int) newPage.pageInfo.width,
													(int) newPage.pageInfo.height);

									if (bitmap != null) {
										newPage.pageInfo.document = "";
										BitmapUtils.saveBitmapToPngFile(
												bitmap,
												newPage.getBackgroundImagePath());
										bitmap.recycle();
									}

									noteDocument.close();
								}
							}
						}
					}
				} else if (newPage.isImagePage()) {
					String srcFile = copyPageInfo.getNotePath();
					String srcResPath = copyPageInfo.getResPath();

					// Background images are copied only when the source is a different note;
					// within the same note the page's image name is left as it is.
					if (!noteInfo.getNotePath().equals(
							copyPageInfo.getNotePath())) {

						String desPath = noteInfo
								.getBackgroundImageDir();
						File desDir = new File(desPath);
						if (desDir.exists()) {
							File dir = new File(
									NoteInfo
											.toBackgroundImageDir(srcResPath));
							if (dir.exists()) {
								File file = new File(dir.getAbsolutePath()
										+ "/" + newPage.pageInfo.document);
								if (file.exists()) {
									String md5 = Utils
											.getFileMD5(file);

									List<String> allFiles = FileUtils
											.listDirs(desDir);

									// Reuse an identical background image if one exists already
									boolean isTheFile = false;
									for (String bgFile : allFiles) {
										File tempFile = new File(
												bgFile);
										String tempMd5 = Utils
												.getFileMD5(tempFile);

										if (md5.equals(tempMd5)) {
											newPage.pageInfo.document = tempFile
													.getName();
											isTheFile = true;
										}
									}

									// When no identical file is found, the image is copied to the
									// page's background image path; if that copy fails, the page
									// is not inserted.
									if (!isTheFile) {
										try {
											FileUtils
													.copyFile(
															file,
															new File(
																	newPage.getBackgroundImagePath()));
										} catch (Exception e) {
											XLog.error("paster background", e);
											continue;
										}
									}
								}
							}
						} else {
							// A newly created destination directory has nothing to compare
							// against, so the image is copied directly and a failed copy skips the
							// page.
							desDir.mkdirs();
							File dir = new File(NoteInfo
									.toBackgroundImageDir(srcResPath)
									+ "/" + newPage.pageInfo.document);
							try {
								FileUtils.copyFile(dir,
										new File(newPage.getBackgroundImagePath()));
							} catch (Exception e) {
								XLog.error("paster background", e);
								continue;
							}
						}
					}
				}

				panelManager.getPageManager()
						.insertPage(newPage, index);
			}

			// If the inserts moved the current index, the old index is restored without switching,
			// and switchToPage then moves to the new one, so the switch starts from the page that
			// was showing. Otherwise only triggerActionChanged is called.
			if (oldCurrPageIndex != panelManager.getCurrentPageIndex()) {
				int newPageIndex = panelManager.getCurrentPageIndex();
				panelManager.setPageIndexOnly(oldCurrPageIndex);
				panelManager.getPageManager()
						.switchToPage(newPageIndex);
			} else {
				panelManager.triggerActionChanged();
			}

		} catch (OutOfMemoryError e) {
			// An OutOfMemoryError or exception is logged and the method still returns 0; pages
			// inserted before it stay.
			XLog.error("paster error of OME");
		} catch (Exception e) {
			XLog.error("paster error : " + Utils.getStackTrace(e));
		}

		pasting = false;
		panelManager.setBusy(false);
		return 0;
	}
}
