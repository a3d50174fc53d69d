/*
 * Checks that the database view is offered only in debug mode and that its query screen runs raw
 * SQL. A valid SELECT fills the table with a header row plus one row per result, while a malformed
 * statement shows the SQLite error and empties the table. debugMode lives in the static
 * CoreActivity.P properties, which outlive a test, so it is set back to false after each test.
 */
package it.weltenex.elise;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.Menu;
import android.widget.*;

import org.junit.*;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import it.weltenex.elise.activities.*;
import it.weltenex.elise.implementation.DatabaseManager;

/** Database view. */
public class DatabaseViewTest extends JobTestBase {

    @After
    public void debugModeAsShipped() {
        CoreActivity.P.setProperty("debugMode", "false");
    }

    /**
     * A fresh menu is built each time, since item visibility is decided when onCreateOptionsMenu
     * runs and would not follow a later change of debugMode.
     */
    private static Menu menuOf(EliseActivity home) {
        Menu menu = new RoboMenu(RuntimeEnvironment.getApplication());
        home.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Row 0 of the result table is the column header, and results start at row 1.
     */
    private static String cell(TableLayout table, int row, int column) {
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }

    @Test
    public void debugModeQueryShowsRowsOrError() throws Exception {
        EliseActivity home = new Seed(server).home().get();
        assertFalse(menuOf(home).findItem(R.id.sqlite_db).isVisible());

        CoreActivity.P.setProperty("debugMode", "true");
        Menu menu = menuOf(home);
        assertTrue(menu.findItem(R.id.sqlite_db).isVisible());
        // Stores an unsent trip with id 42 so the query has exactly one row to return.
        new DatabaseManager(RuntimeEnvironment.getApplication()).saveUnsentTrip(42);
        home.onOptionsItemSelected(menu.findItem(R.id.sqlite_db));
        Intent intent = nextStartedActivity();
        assertEquals(AndroidDatabaseManager.class.getName(), intent.getComponent().getClassName());
        AndroidDatabaseManager view = launch(intent);
        EditText query = (EditText) view.findViewById(R.id.query_text);
        TextView message = (TextView) view.findViewById(R.id.query_message);
        TableLayout table = (TableLayout) view.findViewById(R.id.query_result);

        query.setText("SELECT trip_id FROM unsent_trip");
        view.findViewById(R.id.run_query).performClick();
        assertEquals("Success", message.getText().toString());
        // Two children: the header row and the single row for trip 42.
        assertEquals(2, table.getChildCount());
        assertEquals("trip_id", cell(table, 0, 0));
        assertEquals("42", cell(table, 1, 0));

        // The misspelt keyword makes SQLite reject the statement; the message carries its error
        // text and the earlier rows are removed.
        query.setText("SELEC trip_id FROM unsent_trip");
        view.findViewById(R.id.run_query).performClick();
        assertTrue(message.getText().toString(), message.getText().toString().contains("syntax error"));
        assertEquals(0, table.getChildCount());
    }
}
