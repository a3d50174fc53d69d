/*
 * Debug screen that runs the SQL typed in the field when the button is pressed and shows the
 * outcome. The query goes through the DatabaseManager held in ActivityRecognitionService.database,
 * which is created here if it is still null. getData returns a status cursor, whose last row gives
 * the message, and a result cursor, whose column names and rows fill the table. Both cursors are
 * closed once read, and each run first clears the previous table and message.
 */
package it.weltenex.elise.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import it.weltenex.elise.R;
import it.weltenex.elise.implementation.DatabaseManager;
import it.weltenex.elise.services.ActivityRecognitionService;

import java.util.ArrayList;

/**
 * Debug screen (menu item shown only in debugMode): runs the typed SQL through
 * DatabaseManager.getData and shows the resulting rows and the status message.
 */
public class AndroidDatabaseManager extends CoreActivity {

    private EditText queryText;
    private TextView messageText;
    private TableLayout resultTable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_android_database_manager);
        activityReference = this;
        setDataActionBar("Database");

        queryText = (EditText) findViewById(R.id.query_text);
        messageText = (TextView) findViewById(R.id.query_message);
        resultTable = (TableLayout) findViewById(R.id.query_result);

        Button runButton = (Button) findViewById(R.id.run_query);
        runButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes a query of only spaces count as empty, so runQuery stops right
                // after clearing the screen.
                runQuery(queryText.getText().toString().trim());
            }
        });
    }

    private void runQuery(String query) {
        // Cleared before the empty check, so even an empty run wipes the last result.
        resultTable.removeAllViews();
        messageText.setText("");
        if (query.equals(""))
            return;

        // Creates the shared instance when this screen is used before anything else has set it,
        // and the instance then stays in the static field.
        if (ActivityRecognitionService.database == null) {
            ActivityRecognitionService.database = new DatabaseManager(this);
        }
        ArrayList<Cursor> cursors = ActivityRecognitionService.database.getData(query);
        // Slot 0: the rows (null when there are none or the query failed); slot 1: the status.
        Cursor result = cursors.get(0);
        Cursor status = cursors.get(1);

        if (status != null) {
            // Only the last status row is shown, and its column is looked up by the name mesage.
            if (status.moveToLast()) {
                messageText.setText(status.getString(status.getColumnIndex("mesage")));
            }
            status.close();
        }

        if (result != null) {
            String[] columns = result.getColumnNames();
            // The header row is added before any data row, so a query with no rows still shows its
            // column names. For example, 2 rows of 3 columns give 3 table rows.
            resultTable.addView(createRow(columns));
            if (result.moveToFirst()) {
                do {
                    String[] cells = new String[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        try {
                            cells[i] = result.getString(i);
                        } catch (Exception e) {
                            // A BLOB value cannot be read as text.
                            cells[i] = "?";
                        }
                    }
                    resultTable.addView(createRow(cells));
                } while (result.moveToNext());
            }
            result.close();
        }
    }

    private TableRow createRow(String[] cells) {
        TableRow row = new TableRow(this);
        for (String cell : cells) {
            TextView tv = new TextView(this);
            // SQL NULL cells come back as null and are shown as the text NULL.
            tv.setText(cell == null ? "NULL" : cell);
            tv.setPadding(8, 4, 8, 4);
            row.addView(tv);
        }
        return row;
    }
}
