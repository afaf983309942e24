/*
 * Checks Pager's offset stepping against a source of 25 integers served ten at a time. Rows reads
 * the pager's offset whenever it is asked for a page, so the pager must move its offset before
 * calling next() or previous() on the source. The shown page comes back through update. getTotal
 * throws, so none of these paths may call it.
 */
package com.eldanex.vaadin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class PagerTest {

	/** 25 rows served a page at a time from the pager's offset, as the report views do. */
	static final class Rows implements Pager.IPager<Integer> {
		final List<Integer> all = IntStream.range(0, 25).boxed().collect(Collectors.toList());
		Pager pager;
		List<Integer> shown = new ArrayList<>();

		List<Integer> page() {
			// Clamping keeps subList in range once the offset passes the end: offset 30 on 25 rows
			// gives an empty page.
			int from = Math.min(pager.getOffset(), all.size());
			return new ArrayList<>(all.subList(from, Math.min(from + 10, all.size())));
		}

		@Override
		public List<Integer> next() {
			return page();
		}

		@Override
		public List<Integer> previous() {
			return page();
		}

		@Override
		public int getTotal() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void update(List<Integer> rows) {
			shown = rows;
		}
	}

	@Test
	void movesThroughTheSourceAndRefusesPastTheEnds() {
		Rows rows = new Rows();
		rows.pager = new Pager(rows, 10);

		rows.pager.reset();
		// The first next() shows rows 0 to 9 at offset 0.
		assertTrue(rows.pager.next());
		assertEquals(0, rows.shown.get(0));
		assertFalse(rows.pager.previous(), "nothing before the first page");

		assertTrue(rows.pager.next());
		assertTrue(rows.pager.next());
		assertEquals(List.of(20, 21, 22, 23, 24), rows.shown);
		// The third page held 5 rows, fewer than 10, so a further next() is refused and the offset
		// stays at 20.
		assertFalse(rows.pager.next(), "a short page is the last");
		assertEquals(20, rows.pager.getOffset());

		// previous() from offset 20 steps back to offset 10, which shows rows 10 to 19.
		assertTrue(rows.pager.previous());
		assertEquals(10, rows.shown.get(0));
		assertEquals(10, rows.pager.getOffset());

		rows.pager.reset();
		rows.pager.next();
		assertEquals(0, rows.shown.get(0), "reset starts again at the first page");
	}

	@Test
	void anEmptyNextPageKeepsTheRowsShown() {
		Rows rows = new Rows();
		// With exactly 20 rows both pages are full, so the pager cannot tell that the second page
		// is the last.
		rows.all.subList(20, 25).clear();
		rows.pager = new Pager(rows, 10);
		rows.pager.next();
		rows.pager.next();
		assertEquals(10, rows.shown.get(0));

		// The page at offset 20 is empty, so next() fails, the offset goes back to 10, and the
		// rows shown stay those starting at 10.
		assertFalse(rows.pager.next());
		assertEquals(10, rows.pager.getOffset());
		assertEquals(10, rows.shown.get(0));
	}
}
