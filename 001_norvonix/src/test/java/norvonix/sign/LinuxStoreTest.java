package norvonix.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;

import org.junit.Test;

/** Runs on the token that stubs/token.sh makes: class3 (policy .3) and class2 (policy .2). */
public class LinuxStoreTest {

	static final String PIN = "1234";

	@Test
	public void findsTokenAndFiltersByClass() {
		// Before any login: once the token is logged in, it stays so for this process.
		assertEquals("load failed", new LinuxStore().init("0000".toCharArray(), new StringBuffer()));
		LinuxStore store = new LinuxStore();
		StringBuffer log = new StringBuffer();
		assertEquals("success", store.init(PIN.toCharArray(), log));
		assertNotNull(store.getInitProvider());
		assertEquals(Arrays.asList("class2", "class3"), sorted(store.getTableEntries(null, true, null, "DSC", "2|3", log)));
		assertEquals(Arrays.asList("class3"), sorted(store.getTableEntries(null, true, null, "DSC", "3", log)));
		assertEquals(Arrays.asList("class2"), sorted(store.getTableEntries("Class 2", true, null, "DSC", "2|3", log)));
		assertEquals(Arrays.asList(), sorted(store.getTableEntries(null, true, "CN=Other CA", "DSC", "2|3", log)));
		assertNotNull(store.getKeyStoreEntry("class3").getPrivateKey());
	}

	static Object sorted(TableEntriesBean entries) {
		Object[] aliases = entries.getAliases().toArray();
		Arrays.sort(aliases);
		return Arrays.asList(aliases);
	}
}
