/*
 * Shows saved login entries as cards in a RecyclerView and turns taps into local broadcasts.
 * Binding fills each card's text views from a dataLogin item. A tap sends a "loginUpdater" intent
 * with action "usadati", and a long press sends the same intent with action "delete"; both carry
 * the four values currently shown on the card. Acting on them is left to whichever receiver
 * handles the "loginUpdater" action through LocalBroadcastManager.
 */
package net.prirevex.prirevex.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.prirevex.prirevex.R;
import net.prirevex.prirevex.data.dataLogin;

public class adapterLogin extends RecyclerView.Adapter<adapterLogin.ViewHolder> {

    // on below line we are creating a
    // variable for our array list and context.
    private final ArrayList<dataLogin> loginArrayList;
    /**
     * Context used to get the LocalBroadcastManager that sends the card broadcasts.
     */
    private final Context mContext;

    // creating a constructor for our variables.
    public adapterLogin(ArrayList<dataLogin> loginArrayList, Context mContext) {
        this.loginArrayList = loginArrayList;
        this.mContext = mContext;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflating our layout file on below line.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_login_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // setting data to our recycler view item on below line.
        dataLogin login = loginArrayList.get(position);
        // setting data to our views on below line.
        holder.courseIDUtente.setText(login.getdataIDUtente());
        holder.coursePassword.setText(login.getdataPassword());
        holder.courseUtente.setText(login.getdataUtente());
        holder.courseTelefono.setText(login.getdataTelefono());
        // The phone number takes the place of the account ID: with empty phone text the ID is
        // shown and the phone hidden, otherwise the reverse. Both visibilities are set on every
        // bind because holders are recycled.
        if (holder.courseTelefono.getText().toString().equals("")) {
            holder.courseTelefono.setVisibility(View.GONE);
            holder.courseIDUtente.setVisibility(View.VISIBLE);
        } else {
            holder.courseTelefono.setVisibility(View.VISIBLE);
            holder.courseIDUtente.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return loginArrayList.size();
    }

    // View holder class for our recycler view item.
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView courseIDUtente;
        private final TextView coursePassword;
        private final TextView courseUtente;
        private final TextView courseTelefono;

        public ViewHolder(View itemView) {
            super(itemView);

            // Initializing our layout file items on below line.
            CardView cardView = itemView.findViewById(R.id.cardView);
            courseIDUtente = itemView.findViewById(R.id.courseIDUtente);
            coursePassword = itemView.findViewById(R.id.coursePassword);
            courseUtente = itemView.findViewById(R.id.courseUtente);
            courseTelefono = itemView.findViewById(R.id.courseTelefono);

            //USA-DATI tap
            cardView.setOnClickListener(v -> {
                // The extras are read back from the TextViews, not from the dataLogin item, so a
                // hidden ID or phone view still contributes its text.
                Intent intent = new Intent("loginUpdater");
                intent.putExtra("action", "usadati");
                intent.putExtra("accountID", courseIDUtente.getText().toString());
                intent.putExtra("password", coursePassword.getText().toString());
                intent.putExtra("utente", courseUtente.getText().toString());
                intent.putExtra("telefono", courseTelefono.getText().toString());
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            });

            //DELETE dati tenendo premuto
            cardView.setOnLongClickListener(v -> {
                Intent intent = new Intent("loginUpdater");
                intent.putExtra("action", "delete");
                intent.putExtra("accountID", courseIDUtente.getText().toString());
                intent.putExtra("password", coursePassword.getText().toString());
                intent.putExtra("utente", courseUtente.getText().toString());
                intent.putExtra("telefono", courseTelefono.getText().toString());
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                // Returning true consumes the long press, so the tap listener does not also send
                // "usadati".
                return true;
            });
        }
    }
}
