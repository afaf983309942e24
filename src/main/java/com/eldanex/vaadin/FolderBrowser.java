/*
 * Shows server folders under a root as a tree that is filled on demand, with a label holding the
 * selected folder's path. FileTree lists each folder's entries only when the tree asks for them.
 * It drops hidden entries, keeps every folder, filters files by name ending, and sorts folders
 * before files. The upload handler is wrapped so that the tree's data is reloaded after each
 * successful upload.
 */
package com.eldanex.vaadin;

import com.eldanex.common.util.ItemBean;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Label;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A tree of the server's folders (and files) under a root folder. With allowUpload, a FileUpload below the tree
 * streams files through the given handler (which reads getSelectedFolder() for the target), and the tree is
 * reloaded after each upload. The filter keeps files whose name ends with it ("" keeps all files; FOLDERS_ONLY
 * shows folders only).
 */
public class FolderBrowser extends VerticalLayout {

	private static final long serialVersionUID = 1L;

	/** The filter that hides all files. */
	public static final String FOLDERS_ONLY = "/";

	private final File root;
	private final String filter;
	private final Tree<File> tree = new Tree<>();
	private final Label selectedLabel = new Label();

	public FolderBrowser(IWebApp webApp, File root, String filter, boolean allowUpload, IFileUploadHandler uploadHandler) {
		this.root = root;
		// A null filter becomes "", which keeps every file.
		this.filter = filter == null ? "" : filter;
		setWidth("100%");
		addStyleName("b-folder-browser");

		tree.setWidth("100%");
		// A filesystem root has an empty name, so its full path is used as the caption instead.
		tree.setItemCaptionGenerator(f -> f.getName().isEmpty() ? f.getPath() : f.getName());
		tree.setItemIconGenerator(f -> new ThemeResource(f.isDirectory() ? "img/folder_style_1.png" : "img/file_style_1.png"));
		tree.setDataProvider(new TreeDataProvider<>(new FileTree()));
		// A selected file shows its parent folder's path, because the label reads
		// getSelectedFolder.
		tree.addSelectionListener(e -> selectedLabel.setValue(getSelectedFolder().getAbsolutePath()));
		selectedLabel.setValue(root.getAbsolutePath());
		addComponents(selectedLabel, tree);
		setExpandRatio(tree, 1);

		if (allowUpload && uploadHandler != null) {
			// Each call is passed to the given handler unchanged; only success adds the refresh.
			// The true argument starts an upload as soon as a file is chosen.
			addComponent(new FileUpload(new IFileUploadHandler() {
				@Override
				public boolean isReady() {
					return uploadHandler.isReady();
				}

				@Override
				public boolean hasLicense(long size) {
					return uploadHandler.hasLicense(size);
				}

				@Override
				public OutputStream getOutputStream(ItemBean item) throws Exception {
					return uploadHandler.getOutputStream(item);
				}

				@Override
				public void handleUploadSucceeded(ItemBean item) {
					uploadHandler.handleUploadSucceeded(item);
					tree.getDataProvider().refreshAll();
				}

				@Override
				public void handleUploadFailed(ItemBean item, String reason) {
					uploadHandler.handleUploadFailed(item, reason);
				}
			}, true));
		}
	}

	/** The selected folder; for a selected file its folder; with nothing selected the root. */
	public File getSelectedFolder() {
		for (File f : tree.getSelectedItems())
			return f.isDirectory() ? f : f.getParentFile();
		return root;
	}

	private final class FileTree implements ITreeProvider<File> {
		private static final long serialVersionUID = 1L;

		/**
		 * Hidden entries are never shown and folders always are, whatever the filter. Files pass
		 * only with an empty filter or a name ending in it, ignoring case, so filter ".PDF" keeps
		 * report.pdf and FOLDERS_ONLY keeps no file.
		 */
		private boolean shows(File f) {
			if (f.isHidden())
				return false;
			if (f.isDirectory())
				return true;
			if (FOLDERS_ONLY.equals(filter))
				return false;
			return filter.isEmpty() || f.getName().toLowerCase(Locale.ROOT).endsWith(filter.toLowerCase(Locale.ROOT));
		}

		@Override
		public Object getRootNode() {
			return root;
		}

		@Override
		public List getChildNodes(Object parent) {
			File[] files = ((File) parent).listFiles();
			// listFiles gives null for a file or an unreadable folder, which here means no
			// children.
			if (files == null)
				return Collections.emptyList();
			List<File> children = new ArrayList<>();
			for (File f : files)
				if (shows(f))
					children.add(f);
			// Folders come first; within each group names compare ignoring case.
			children.sort((a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
					: a.getName().compareToIgnoreCase(b.getName()));
			return children;
		}

		@Override
		public int getChildCount(Object parent) {
			// Each count lists and filters the folder again.
			return getChildNodes(parent).size();
		}

		@Override
		public boolean hasChildNode(Object parent) {
			File f = (File) parent;
			if (!f.isDirectory())
				return false;
			File[] files = f.listFiles();
			// A folder whose entries are all hidden or filtered out is reported as having no
			// children.
			return files != null && Arrays.stream(files).anyMatch(this::shows);
		}

		@Override
		public void deleteNode(Object node) {
			// The tree only reads, so deleting or updating a node throws.
			throw new UnsupportedOperationException("The folder browser does not delete");
		}

		@Override
		public void updateNode(Object node) {
			throw new UnsupportedOperationException("The folder browser does not change files");
		}
	}
}
