/*
 * Adapter that turns a list of Trip objects into list rows showing departure date and time,
 * duration, path length with its unit and a preview image; tapping a row opens DiaryActivity for
 * that trip. getView reads every value from the Trip at the given position and formats it. It then
 * hands the preview to imageLoader, which is created once in the constructor.
 */
package it.weltenex.elise.utility;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.weltenex.elise.R;
import it.weltenex.elise.activities.DiaryActivity;
import it.weltenex.elise.activities.TripListActivity;
import it.weltenex.elise.model.Trip;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CustomizeArrayAdapter extends BaseAdapter
{

    private ArrayList<Trip> tripList=null;
    private Bitmap bitmap;
    public ImageLoader imageLoader;
    private LayoutInflater inflater = null;
    private TripListActivity context;
    private TextView pathLengthText, departureTimeText, durationText, departureDateText, durationUnitText, pathLengthUnitText;
    private ImageView previewImage;
    /**
     * Static, so shared by all adapter instances; the trip's departure time string must match this
     * pattern or parsing fails.
     */
    private static SimpleDateFormat SDF_DATE = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY);
    private static SimpleDateFormat SDF = new SimpleDateFormat("HH:mm", Locale.ITALY);
    private static SimpleDateFormat SDF_D = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY);



    public CustomizeArrayAdapter(TripListActivity activity, ArrayList<Trip> tripList)
    {
        context = activity;
        this.tripList = tripList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       imageLoader=new ImageLoader(context);
    }


    @Override
    public int getCount() {
        return tripList.size();
    }

    /**
     * Returns the position itself rather than the Trip, the same value as getItemId.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // A fresh row is inflated on every call and convertView is not used, so the view fields
        // below always refer to the most recently built row.
        View rowView = inflater.inflate(R.layout.row, null);


        previewImage=(ImageView)rowView.findViewById(R.id.map_short);
        pathLengthText=(TextView)rowView.findViewById(R.id.km_totali);
        departureTimeText=(TextView)rowView.findViewById(R.id.ora_partenza);
        durationText=(TextView)rowView.findViewById(R.id.durata_totale);
        departureDateText=(TextView)rowView.findViewById(R.id.giorno_partenza);

        durationUnitText=(TextView)rowView.findViewById(R.id.txt_minuti);
        pathLengthUnitText=(TextView)rowView.findViewById(R.id.txt_km);

        // The raw string is set first, so if a parse below throws ParseException the row still
        // shows the unformatted departure time. Date, duration and length then keep their layout
        // defaults.
        departureTimeText.setText(tripList.get(position).getDepartureTime());
        try {

            departureDateText.setText(SDF_D.format(SDF_DATE.parse(tripList.get(position).getDepartureTime())));
            departureTimeText.setText(SDF.format(SDF_DATE.parse(tripList.get(position).getDepartureTime())));
            // Fractional minutes are truncated, e.g. "12.7" shows as 12; a non-numeric string
            // throws NumberFormatException, which is not caught here.
            int duration = (int) Float.parseFloat(tripList.get(position).getDuration());
            durationText.setText(new String(duration + ""));


            if (tripList.get(position).getPathLengthUnit().equals("meter")) {
                int pathLength = (int) Float.parseFloat(tripList.get(position).getPathLength());
                pathLengthText.setText(new String(pathLength + ""));
                pathLengthUnitText.setText("m");
            } else {
                double pathLength = Double.parseDouble(tripList.get(position).getPathLength());
                // Keeps one decimal by flooring: 3.47 becomes 3.4 and is shown as "3.4", while
                // 5.03 becomes 5.0, has no fraction and is shown as "5".
                pathLength = Math.floor(pathLength * 10) / 10;
                if (pathLength % 1 != 0) {
                    pathLengthText.setText(new String(pathLength + ""));
                } else {
                    int pathLength_int = (int) pathLength;
                    pathLengthText.setText(new String(pathLength_int + ""));
                }
                pathLengthUnitText.setText("km");
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent diaryIntent = new Intent(context, DiaryActivity.class);
                // The listener captures position, so the extra carries the id of the trip shown in
                // this row.
                diaryIntent.putExtra("tripId", tripList.get(position).getTripId());
                context.startActivity(diaryIntent);
            }
        });


        imageLoader.DisplayImage(tripList.get(position).getPreview(), previewImage);



        return rowView;
    }



}
