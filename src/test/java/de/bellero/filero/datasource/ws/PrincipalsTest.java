/*
 * Lists, finds and stores users and groups through a connection to the stub archive server.
 * Lookups by a list of names or IDs keep each position and answer null for an unknown entry, while
 * lookups by a set drop unknown entries. Saving a group with an unknown member fails and leaves
 * the stored group as it was.
 */
package de.bellero.filero.datasource.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.FileroPrincipal;
import de.bellero.filero.datasource.FileroUser;
import de.bellero.filero.datasource.FileroUserGroup;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PrincipalsTest extends WebServiceTestBase {

	/**
	 * Maps each principal to its name and keeps null gaps, so the position of an unknown entry can
	 * be checked.
	 */
	private static List<String> names(List<? extends FileroPrincipal> principals) {
		return principals.stream().map(principal -> principal == null ? null : principal.getName()).collect(Collectors.toList());
	}

	@Test
	void usersAreListedFoundAndStored() {
		// The name list includes the inactive bob; getUsers() leaves him out and getUsers(true)
		// includes him.
		assertEquals(List.of("admin", "alice", "bob"), connection.getUserNames());
		assertEquals(List.of("admin", "alice"), names(connection.getUsers()));
		assertEquals(List.of("admin", "alice", "bob"), names(connection.getUsers(true)));
		FileroUser bob = connection.getUser("bob");
		assertEquals(3L, bob.getId());
		assertFalse(bob.isActive());
		assertEquals("alice", connection.getUser(2L).getName());
		// An unknown name or ID gives null rather than an exception.
		assertNull(connection.getUser("carol"));
		assertNull(connection.getUser(4711L));

		// setUser returns the stored user's ID; a new user is stored as active.
		long id = connection.setUser(connection.newUser("carol"));
		FileroUser carol = connection.getUser(id);
		assertTrue(carol.isActive());
		carol.setActive(false);
		// Saving an existing user again keeps its ID and stores the changed active flag.
		assertEquals(id, connection.setUser(carol));
		assertFalse(connection.getUser("carol").isActive());
	}

	@Test
	void aListOfNamesOrIdsKeepsAGapForAnUnknownOneAndASetSkipsIt() {
		// A list answer keeps one slot per input in input order, with null for carol, who does not
		// exist.
		assertEquals(Arrays.asList("alice", null), names(connection.getUsersByName(List.of("alice", "carol"))));
		// A set answer drops the unknown name instead of leaving a gap.
		assertEquals(List.of("alice"), names(connection.getUsersByName(Set.of("alice", "carol"))));
		assertEquals(Arrays.asList(null, "bob"), names(connection.getUsersById(List.of(4711L, 3L))));
		assertEquals(List.of("bob"), names(connection.getUsersById(Set.of(4711L, 3L))));
		assertEquals(Arrays.asList("staff", null), names(connection.getUserGroupsByName(List.of("staff", "nobody"))));
		assertEquals(List.of("staff"), names(connection.getUserGroupsByName(Set.of("staff", "nobody"))));
		assertEquals(Arrays.asList(null, "auditors"), names(connection.getUserGroupsById(List.of(4711L, 12L))));
		assertEquals(List.of("auditors"), names(connection.getUserGroupsById(Set.of(4711L, 12L))));
		// A null name in the list is refused with IllegalArgumentException instead of leaving a
		// gap.
		assertThrows(IllegalArgumentException.class, () -> connection.getUsersByName(Arrays.asList("alice", null)));
	}

	@Test
	void groupsAreListedFoundAndStoredWithTheirUsers() {
		assertEquals(List.of("auditors", "staff"), connection.getUserGroupNames());
		assertEquals(List.of("auditors", "staff"), names(connection.getUserGroups()));
		assertEquals(List.of("admin", "alice"), connection.getUserGroup("staff").getUserNames());
		assertEquals("auditors", connection.getUserGroup(12L).getName());
		assertNull(connection.getUserGroup("nobody"));
		assertNull(connection.getUserGroup(1L));
		// Group names for a user come back the same whether the user is given by ID or by name.
		assertEquals(List.of("auditors", "staff"), connection.getUserGroupNamesForUser(2L));
		assertEquals(List.of("staff"), connection.getUserGroupNamesForUser("admin"));
		assertEquals(List.of("staff"), names(connection.getUserGroupsForUser(1L)));
		assertEquals(List.of("auditors", "staff"), names(connection.getUserGroupsForUser("alice")));

		long carol = connection.setUser(connection.newUser("carol"));
		FileroUserGroup editors = connection.newUserGroup("editors");
		// Members are given as carol, alice and read back as alice, carol.
		editors.setUserNames(List.of("carol", "alice"));
		long id = connection.setUserGroup(editors);
		assertEquals(List.of("alice", "carol"), connection.getUserGroup(id).getUserNames());
		assertEquals(List.of("editors"), connection.getUserGroupNamesForUser(carol));

		FileroUserGroup stored = connection.getUserGroup(id);
		stored.setUserNames(List.of("nobody"));
		// An unknown member name makes the save fail with status code 4045.
		assertTrue(assertThrows(FileroException.class, () -> connection.setUserGroup(stored)).hasStatusCode(4045));
		// The failed save left the group's stored members unchanged.
		assertEquals(List.of("alice", "carol"), connection.getUserGroup(id).getUserNames());
	}

}
