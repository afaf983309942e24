/*
 * Displays storage statistics: the total persistence size plus the record counts of the file table
 * and of the incoming and outgoing transfer logs. The constructor fills the labels once, and
 * REFRESH re-runs updateStats.
 */
package com.eldanex.server.ui.settings;

import com.eldanex.base.service.IOService;
import com.eldanex.persistence.sql.service.ISQL;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.CenteredLayoutWithToolbar;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;

import java.io.Serializable;

public final class PersistenceStats extends CenteredLayoutWithToolbar {

	private IService service;
	private Label sizeLabel;
	private Label filesLabel;
	private Label receivedLabel;
	private Label sentLabel;

	public PersistenceStats(IService service) {
		this.sizeLabel = new Label("");
		this.filesLabel = new Label("");
		this.receivedLabel = new Label("");
		this.sentLabel = new Label("");
		this.service = service;
		addComponents(this.sizeLabel,this.filesLabel,this.receivedLabel,this.sentLabel);
		toolbar.addButton("REFRESH",null,(Button.ClickListener & Serializable)event ->{
			updateStats();
		});
		updateStats();
	}
	
	private void updateStats() {
		try {
			// The size in bytes is turned into readable text; on failure the label keeps its
			// previous value.
			this.sizeLabel.setValue(IOService.bytesToFriendlyString(this.service.getPersistenceService().getSize()));
		}catch(Exception e) {
			
		}
		
		// Each count starts at 0, so a failed query shows "0 files" rather than a stale count.
		int recordsCount = 0;
		try {
			recordsCount = this.service.getPersistenceService().getRecordsCount(ISQL.TABLE_SPACE_FILES);
		}catch(Exception e) {}
		this.filesLabel.setValue(recordsCount+ " files");
		
		 // Reset before each query so one table's count never carries into the next label.
		 recordsCount = 0;
			try {
				recordsCount = this.service.getPersistenceService().getRecordsCount(ISQL.TABLE_SPACE_XFERLOG_IN);
			}catch(Exception e) {}
			this.receivedLabel.setValue(recordsCount+ " received");
			
			 recordsCount = 0;
				try {
					recordsCount = this.service.getPersistenceService().getRecordsCount(ISQL.TABLE_SPACE_XFERLOG_OUT);
				}catch(Exception e) {}
				this.sentLabel.setValue(recordsCount+ " sent");
		
	}
}
