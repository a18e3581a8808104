package se.pelrabex.mt.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.auth.Server;

class MTAuthTest {

	private final String home = System.getProperty("galvovan.home");

	@AfterEach
	void restoreHome() {
		if (home == null) {
			System.clearProperty("galvovan.home");
		} else {
			System.setProperty("galvovan.home", home);
		}
	}

	@Test
	void readsTheAccountAndForgetsTheIdentity(@TempDir Path dir) throws Exception {
		System.setProperty("galvovan.home", dir.toString());
		Files.writeString(dir.resolve("account.properties"), String.join("\n",
			"user.id=jdoe", "user.firstName=Jane", "user.lastName=Doe",
			"localRepositories=false", "multipleLocalRepositories=true",
			"servers=main, test", "defaultServer=test",
			"server.main.url=jdbc:postgresql://localhost/main", "server.main.user=u", "server.main.password=p",
			"server.test.url=jdbc:h2:mem:test",
			"users=asmith,jdoe", "user.asmith.firstName=Anna", "user.asmith.lastName=Smith"));

		assertEquals("Doe", MTAuth.getUserIdentity().getLastName());
		assertEquals(List.of(new AccountUser("jdoe", "Jane", "Doe"), new AccountUser("asmith", "Anna", "Smith")), MTAuth.getAccountUsers());
		ProductTicket ticket = MTAuth.getProductTicket();
		assertFalse(ticket.isLocalRepositoriesEnabled());
		assertTrue(ticket.isMultipleLocalReposEnabled());
		Server test = new AccountServer("test", "jdbc:h2:mem:test", null, null);
		assertEquals(List.of(new AccountServer("main", "jdbc:postgresql://localhost/main", "u", "p"), test), ticket.getServers());
		assertEquals(Optional.of(test), ticket.getDefaultServer());

		MTAuth.getUserIdentity().forgetMe();
		assertEquals(System.getProperty("user.name"), MTAuth.getUserId());
		assertEquals(System.getProperty("user.name"), MTAuth.getUserIdentity().getFirstName());
		assertEquals(2, MTAuth.getProductTicket().getServers().size());
	}

	@Test
	void withoutAnAccountFileOnlyOneLocalRepository(@TempDir Path dir) {
		System.setProperty("galvovan.home", dir.toString());
		ProductTicket ticket = MTAuth.getProductTicket();
		assertTrue(ticket.isLocalRepositoriesEnabled());
		assertFalse(ticket.isMultipleLocalReposEnabled());
		assertTrue(ticket.getServers().isEmpty());
		assertEquals(System.getProperty("user.name"), MTAuth.getUserIdentity().getFirstName());
	}
}
