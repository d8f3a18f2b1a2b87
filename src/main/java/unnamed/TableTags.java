package unnamed;

public final class TableTags {

	// table, tr, td and th
	static boolean isTableTag(int op) {
		return op >= 44 && op <= 47;
	}
}
