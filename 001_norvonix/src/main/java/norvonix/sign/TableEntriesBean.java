package norvonix.sign;

import java.util.ArrayList;
import java.util.List;

/**
 * Certificates that passed the filters: their aliases on the token and, in the same order, the
 * rows the signing dialog shows (common name, issuer, expiry date, class).
 */
public class TableEntriesBean {

	List<String> aliases = new ArrayList<String>();
	List<Object[]> rows = new ArrayList<Object[]>();

	public List<String> getAliases() {
		return aliases;
	}

	public List<Object[]> getRows() {
		return rows;
	}
}
