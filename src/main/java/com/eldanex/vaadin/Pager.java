package com.eldanex.vaadin;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.themes.ValoTheme;

import java.util.List;

/**
 * Previous/next paging over a source. The pager keeps the row offset; on each move it sets the offset, asks the
 * source for the page (the source reads getOffset()) and hands the rows to source.update. It does not move
 * before the first page, and it does not move past the last one: after a short page, or when the next page
 * comes back empty (the rows shown stay).
 */
public class Pager extends HorizontalLayout {

	private static final long serialVersionUID = 1L;

	/** A paged source of rows. */
	public interface IPager<T> {
		List<T> next();

		List<T> previous();

		int getTotal();

		void update(List<T> rows);
	}

	/**
	 * Raw type, so pages of any row type pass through.
	 */
	private final IPager source;
	private final int pageSize;
	private final Button previousButton = new Button("<");
	private final Button nextButton = new Button(">");
	private final Label counter = new Label();
	private int offset;
	private boolean loaded;
	private int shown;

	public Pager(IPager<?> source, int pageSize) {
		this.source = source;
		this.pageSize = pageSize;
		setMargin(false);
		setSpacing(true);
		setDefaultComponentAlignment(Alignment.MIDDLE_LEFT);
		addStyleName("b-pager");
		previousButton.addStyleNames(ValoTheme.BUTTON_SMALL, ValoTheme.BUTTON_BORDERLESS_COLORED);
		nextButton.addStyleNames(ValoTheme.BUTTON_SMALL, ValoTheme.BUTTON_BORDERLESS_COLORED);
		previousButton.addClickListener(e -> previous());
		nextButton.addClickListener(e -> next());
		addComponents(previousButton, counter, nextButton);
		refreshState();
	}

	/** The offset of the first row of the current page. */
	public int getOffset() {
		return offset;
	}

	/** Back to before the first page; the next call to next() loads the first page. */
	public void reset() {
		offset = 0;
		loaded = false;
		shown = 0;
		refreshState();
	}

	/** Loads the following page (the first after reset). Returns false when there is none. */
	@SuppressWarnings("unchecked")
	public boolean next() {
		// A short page is the last one, so the source is not asked again.
		if (loaded && shown < pageSize)
			return false;
		int previousOffset = offset;
		// The offset moves before the source is asked, because the source reads getOffset(). The
		// first load stays at 0.
		if (loaded)
			offset += pageSize;
		List rows = source.next();
		// An empty next page restores the offset and keeps the rows shown. An empty first page is
		// still shown, with the counter at "0".
		if (rows == null || (rows.isEmpty() && loaded)) {
			offset = previousOffset;
			refreshState();
			return false;
		}
		show(rows);
		return true;
	}

	/** Loads the page before the current one. Returns false on the first page. */
	@SuppressWarnings("unchecked")
	public boolean previous() {
		if (!loaded || offset == 0)
			return false;
		// Clamped at 0, e.g. offset 25 with page size 10 goes to 15, and 5 goes to 0.
		offset = Math.max(0, offset - pageSize);
		List rows = source.previous();
		// A null page is shown as empty.
		show(rows == null ? java.util.Collections.emptyList() : rows);
		return true;
	}

	@SuppressWarnings("unchecked")
	private void show(List rows) {
		loaded = true;
		shown = rows.size();
		source.update(rows);
		refreshState();
	}

	private void refreshState() {
		previousButton.setEnabled(loaded && offset > 0);
		// Next stays enabled before the first load and after any full page.
		nextButton.setEnabled(!loaded || shown >= pageSize);
		// Offset 20 with 10 rows shows "21 - 30".
		counter.setValue(shown == 0 ? "0" : (offset + 1) + " - " + (offset + shown));
	}
}
