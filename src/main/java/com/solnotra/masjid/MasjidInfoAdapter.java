/*
 * Binds event-info JSON objects to list rows, showing the title, event text, expiry, an event
 * picture and, depending on mode, location details or contact buttons. The mode is fixed at
 * construction. Mode 2 fills the location, address and distance rows and hides popularity. Mode 0
 * hides the call, SMS, email and share buttons. Any other mode wires those buttons to dial, SMS,
 * email and share intents built from the row's fields. A holder stored in each row's tag lets
 * recycled rows reuse their looked-up child views.
 */
package com.solnotra.masjid;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MasjidInfoAdapter extends ArrayAdapter<JsonObject> {
	Context ctx;
	int mode;
	
	MasjidInfoAdapter(Context context, List<JsonObject> objects, int mode) {
		// ArrayAdapter inflates the layout and writes each item's toString into textViewTitle;
		// getView then overwrites that text with the title field.
		super(context, R.layout.row_event_info_with_location, R.id.textViewTitle,
			  objects);
		this.ctx = context;
		this.mode = mode;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row=super.getView(position, convertView, parent);
		// A recycled row brings its holder in the tag; a freshly inflated row has none, so one is
		// created and stored.
		ViewHolderInfoWithLocation holder=(ViewHolderInfoWithLocation) row.getTag();
		final JsonObject jo=getItem(position);
		
		if (holder==null) {
			 holder=new ViewHolderInfoWithLocation(row);
			 row.setTag(holder);
		}

		// Each read assumes the key exists and holds a string. An empty title or event text hides
		// its view.
		holder.tvTitle.setVisibility(jo.get("title").getAsString().equalsIgnoreCase("")?View.GONE:View.VISIBLE);
		holder.tvEventInfo.setVisibility(jo.get("event_info").getAsString().equalsIgnoreCase("")?View.GONE:View.VISIBLE);
		
		holder.tvTitle.setText(jo.get("title").getAsString());
		holder.tvEventInfo.setText(jo.get("event_info").getAsString());
		
		// Any non-zero flag shows the expiry line, made of the label resource followed by the
		// date_expired string.
		if (jo.get("flag_date_expired").getAsInt()!=0) {
			holder.tvDateExpired.setVisibility(View.VISIBLE);
			holder.tvDateExpired.setText(ctx.getString(R.string.date_expired)+jo.get("date_expired").getAsString());
		}
		else {
			holder.tvDateExpired.setVisibility(View.GONE);
		}
		String uri="https://api.example/apps/masjid/app/geteventpic.php?id_event="+String.valueOf(jo.get("id_event").getAsInt());
		
		// Picasso loads the picture for this row's id_event into the image view, so a recycled row
		// gets a request for its new position.
		Picasso.with(ctx).load(uri).into(holder.ivEvents);
		final String name=jo.get("name").getAsString();
		
		// Only mode 2 touches these rows. For example, a distance of 1.23456 is shown as 1.235 km
		// with %.3f, using the default locale's decimal separator.
		if (mode==2) {
			holder.tvEventInfoLocation.setVisibility(View.VISIBLE);
			holder.tvEventInfoLocationAddress.setVisibility(View.VISIBLE);
			holder.tvEventInfoLocationDistance.setVisibility(View.VISIBLE);
			holder.tvEventInfoLocation.setText(ctx.getString(R.string.location)+name);
			holder.tvEventInfoLocationAddress.setText(jo.get("address").getAsString());
			holder.tvEventInfoLocationDistance.setText(ctx.getString(R.string.distance)+String.format("%.3f", jo.get("distance").getAsDouble())+" km");
			holder.tvEventInfoPopularity.setVisibility(View.GONE);
		}

		if (mode==0) {
			holder.btnCall.setVisibility(View.GONE);
			holder.btnSms.setVisibility(View.GONE);
			holder.btnEmail.setVisibility(View.GONE);
			holder.btnShare.setVisibility(View.GONE);
		}
		else {
			// Values are captured in final locals so each listener below uses this row's data;
			// every bind replaces the listeners.
			final String title=jo.get("title").getAsString();
			
			final String msg=ctx.getString(R.string.please_send_info)+title;
			final String pleaseComeTo=ctx.getString(R.string.please_come_to);
			final String forEvent=ctx.getString(R.string.for_event);
			
			final String phone = jo.get("phone").getAsString();
			final String sms = jo.get("sms").getAsString();
			final String email_contact = jo.get("email_contact").getAsString();
			
		    holder.btnShare.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                Intent intent = new Intent(Intent.ACTION_SEND)
	                        .setType("text/plain");
	                intent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.masjid));
	                // With no title, the share text names only the masjid; otherwise it adds the
	                // for_event text and the title.
	                if (title.equalsIgnoreCase("")) {
		                intent.putExtra(Intent.EXTRA_TEXT, pleaseComeTo+name);
		            	
	                }
	                else {
		                intent.putExtra(Intent.EXTRA_TEXT, pleaseComeTo+name+forEvent+title);

	                }
	                ctx.startActivity(Intent.createChooser(intent, "Share a Message via"));
	            	
	            }//End of onClick() method
	        });	
		    
		    holder.btnCall.setOnClickListener(new View.OnClickListener() {
		           @Override
              public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the number filled in, without placing the
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phone));
                ctx.startActivity(intent);
            }//End of onClick() method
        });  
		    
		    holder.btnSms.setOnClickListener(new View.OnClickListener() {
		           @Override
                public void onClick(View v) {
	            	
          			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+sms));
					intent.putExtra("sms_body", msg);
					ctx.startActivity(intent);

	            	
                }//End of onClick() method
            });  
		    
		    holder.btnEmail.setOnClickListener(new View.OnClickListener() {
		           @Override
                public void onClick(View v) {
			        Intent i = new Intent(Intent.ACTION_SEND);
			        i.putExtra(Intent.EXTRA_EMAIL, new String[]{email_contact}); 
			        i.putExtra(Intent.EXTRA_SUBJECT, title);
			        i.putExtra(Intent.EXTRA_TEXT, msg);
			        // The message/rfc822 type steers the chooser toward email apps.
			        i.setType("message/rfc822");
			        ctx.startActivity(Intent.createChooser(i, "Choose an Email client :"));
	        }
        });    
		    
		    // Each contact button is shown only when its value is non-empty, so a row with a blank
		    // phone, SMS number or email hides that button.
		    if (phone.equalsIgnoreCase("")) {
		        holder.btnCall.setVisibility(View.GONE);
		    }
		    else {
		        holder.btnCall.setVisibility(View.VISIBLE);
		    }

		    if (sms.equalsIgnoreCase("")) {
		        holder.btnSms.setVisibility(View.GONE);
		    }
		    else {
		        holder.btnSms.setVisibility(View.VISIBLE);
		    }
		    
		    if (email_contact.equalsIgnoreCase("")) {
		        holder.btnEmail.setVisibility(View.GONE);
		    }
		    else {
		        holder.btnEmail.setVisibility(View.VISIBLE);
		    }
            
		}
		
		return row;
	}
	
}
