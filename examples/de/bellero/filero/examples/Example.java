package de.bellero.filero.examples;

import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroDataSource;
import de.bellero.filero.datasource.FileroRecord;
import de.bellero.filero.datasource.FileroSystemInformation;
import de.bellero.filero.datasource.ws.WebServiceFileroDataSource;

/**
 * A short example of the library: connects to an archive server (such as the stub server), prints
 * the system information and the catalog, creates a customer record, finds it and prints it.
 *
 * Run: {@code Example <url> <user name> [password]}
 */
public class Example {

	public static void main(String[] args) {
		// The password is optional; without a third argument an empty one is sent.
		FileroDataSource dataSource = new WebServiceFileroDataSource(args[0], args[1], args.length > 2 ? args[2] : "");
		// Closing the connection at the end of this block signs out, and the server refuses later
		// calls with it.
		try (FileroConnection connection = dataSource.getConnection()) {
			FileroSystemInformation information = connection.getSystemInformation();
			System.out.println("Signed in as " + information.getUserName() + " to " + information.getServerVersion());
			System.out.println("Classes: " + connection.getCatalog().getFileroClassNames());

			FileroRecord customer = connection.newRecord("customer", ".customers.active");
			// The time stamp makes the name differ on each run, so the findUnique search below
			// matches only the record saved here.
			String name = "Example customer " + System.currentTimeMillis();
			customer.getAttribute("name").setValue(name);
			connection.setRecord(customer);

			FileroRecord found = connection.findUnique("class_name = 'customer' AND name = '" + name + "'");
			System.out.println("Found " + found + " in " + found.getArchiveNodePath() + ": name=" + found.getAttribute("name").getValue()
					+ ", customer_no=" + found.getAttribute("customer_no").getValue() + ", created by " + found.getCreatedBy());
		}
	}

}
