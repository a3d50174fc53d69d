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
    private TextView tv1, tv2, tv3, tv4, tv5, tv6;
    private ImageView img;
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
        View rowView = inflater.inflate(R.layout.row, null);


        img=(ImageView)rowView.findViewById(R.id.map_short);
        tv1=(TextView)rowView.findViewById(R.id.km_totali);
        tv2=(TextView)rowView.findViewById(R.id.ora_partenza);
        tv3=(TextView)rowView.findViewById(R.id.durata_totale);
        tv4=(TextView)rowView.findViewById(R.id.giorno_partenza);

        tv5=(TextView)rowView.findViewById(R.id.txt_minuti);
        tv6=(TextView)rowView.findViewById(R.id.txt_km);

        tv2.setText(tripList.get(position).getDepartureTime());
        try {

            tv4.setText(SDF_D.format(SDF_DATE.parse(tripList.get(position).getDepartureTime())));
            tv2.setText(SDF.format(SDF_DATE.parse(tripList.get(position).getDepartureTime())));
            int duration = 0;
            duration = (int) Float.parseFloat(tripList.get(position).getDuration());
            tv3.setText(new String(duration + ""));


            if (tripList.get(position).getPathLengthUnit().equals("meter")) {
                int pathLength = (int) Float.parseFloat(tripList.get(position).getPathLength());
                tv1.setText(new String(pathLength + ""));
                tv6.setText("m");
            } else {
                double pathLength = Double.parseDouble(tripList.get(position).getPathLength());
                pathLength = Math.floor(pathLength * 10) / 10;
                if (pathLength % 1 != 0) {
                    tv1.setText(new String(pathLength + ""));
                } else {
                    int pathLength_int = (int) pathLength;
                    tv1.setText(new String(pathLength_int + ""));
                }
                tv6.setText("km");
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent diaryIntent = new Intent(context, DiaryActivity.class);
                diaryIntent.putExtra("tripId", tripList.get(position).getTripId());
                context.startActivity(diaryIntent);
            }
        });


        imageLoader.DisplayImage(tripList.get(position).getPreview(), img);



        return rowView;
    }



}
