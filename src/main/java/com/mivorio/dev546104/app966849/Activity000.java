/*
 * Shows other screens of the app as a grid of titles and starts the one tapped. Two resource
 * string arrays drive it: class names and titles, matched by index, so row i shows titles[i] and
 * opens classes[i]. The inline adapter reads both arrays and gives each row a click listener.
 */
package com.mivorio.dev546104.app966849;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The home screen, parent of every other screen (activity_000_classes): lists the app's screens
 * by title, as a grid, and starts the one tapped.
 */
public class Activity000 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_000);
        setSupportActionBar(findViewById(R.id.toolbar));

        // titles must hold at least as many entries as classes, since getItemCount counts classes
        // while binding reads titles at the same position.
        final String[] classes = getResources().getStringArray(R.array.activity_000_screen_classes);
        final String[] titles = getResources().getStringArray(R.array.activity_000_screen_titles);
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemCount() {
                return classes.length;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = getLayoutInflater().inflate(R.layout.activity_000_row, parent, false);
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView.findViewById(R.id.title)).setText(titles[position]);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at tap time, not captured at bind time, so a
                        // recycled row opens the screen it now shows; the class name is resolved
                        // within this app's package.
                        startActivity(new Intent().setClassName(Activity000.this,
                                classes[holder.getAdapterPosition()]));
                    }
                });
            }
        });
    }
}
