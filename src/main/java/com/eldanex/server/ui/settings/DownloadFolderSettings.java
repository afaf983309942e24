/*
 * Sub-panel for how download folders are named: whether the user's own id is included and which
 * naming algorithm is used. The constructor loads the stored preferences, and each change to
 * either control refreshes a sample path from the download service. The owning screen must call
 * save to persist both values. The algorithm is stored as its position in
 * IDownload.folderAlgorithmStrings, not as text.
 */
package com.eldanex.server.ui.settings;

import com.eldanex.base.service.IDownload;
import com.eldanex.service.ext.service.IService;
import com.vaadin.data.HasValue;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

final class DownloadFolderSettings extends VerticalLayout {
	private CheckBox includeSelfIdBox;
	private ComboBox<String> algorithmBox;
	private Label exampleLabel;
	private IService service;

	public DownloadFolderSettings(IService service) {
		this.service = service;
		this.setMargin(false);
		this.setSpacing(true);
		this.includeSelfIdBox = new CheckBox("Include my id");
		this.algorithmBox = new ComboBox<String>();
		this.algorithmBox.setEmptySelectionAllowed(false);
		this.algorithmBox.setItems(IDownload.folderAlgorithmStrings);
		this.exampleLabel = new Label();
		this.exampleLabel.setWidth("100%");
		addComponents(
				new Label("Download folder structure"),
				this.includeSelfIdBox,
				new Label("Job folder name"),
				this.algorithmBox,
				exampleLabel);
		
		try {
			// A missing preference defaults to "true", so the box starts ticked.
			boolean ds = Boolean.parseBoolean(this.service.getPreferencesService().get("DOWNLOAD_FOLDER_INC_SELFID", Boolean.toString(true)));
			this.includeSelfIdBox.setValue(ds);		
		}catch(Exception e) {
			
		}
		
		
		try {
			// The default "5" selects the sixth string; a non-numeric or out-of-range value throws
			// and the box stays unselected.
			String as = this.service.getPreferencesService().get("DOWNLOAD_FOLDER_ALGO", "5");
			int algorithmIndex = Integer.parseInt(as);
			this.algorithmBox.setValue(IDownload.folderAlgorithmStrings[algorithmIndex]);
		}catch(Exception e) {
			//do nothing
		}
		
		
		// Runs once before the listeners are attached so the sample reflects the loaded values.
		updateExample();
		this.algorithmBox.addValueChangeListener((HasValue.ValueChangeListener<String> & Serializable)event -> {
			updateExample();
		});
		
		
		this.includeSelfIdBox.addValueChangeListener((HasValue.ValueChangeListener<Boolean> & Serializable)event -> {
			updateExample();
		});
		
		
	}
	
	public void save() {
		
		try {
			this.service.getPreferencesService().set("DOWNLOAD_FOLDER_INC_SELFID", Boolean.toString(this.includeSelfIdBox.getValue()));
		}catch(Exception E) {
			E.printStackTrace();
		}
		
		try {
			int algorithmIndex = selectedAlgorithmIndex();
			this.service.getPreferencesService().set("DOWNLOAD_FOLDER_ALGO", Integer.toString(algorithmIndex));
		}catch(Exception E) {
			E.printStackTrace();
		}
		
		updateExample();
	}
	
	/**
	 * Case-insensitive linear search: a value matching the third string returns 2, and no match
	 * returns 0.
	 */
	private int selectedAlgorithmIndex() {
		int i=0;
		int algorithmIndex=0;
		for(String a:IDownload.folderAlgorithmStrings) {
			if(this.algorithmBox.getValue().equalsIgnoreCase(a)) {
				algorithmIndex = i;
				break;
			}
			i++;
		}
		
		return algorithmIndex;
	}
	
	private void updateExample() {
		// Any failure, including an empty selection, leaves the previous sample text in place.
		try {
			boolean includeSelf = this.includeSelfIdBox.getValue();
			int algoIndex = selectedAlgorithmIndex();
			String exFolder = this.service.getCoreService().getDownloadService().getDownloadSpaceFolderExample(includeSelf, algoIndex);
			this.exampleLabel.setValue(exFolder);
		}catch(Exception e) {
			
		}

	}

	
}
