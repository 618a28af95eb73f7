package com.pelvemex.Dobson;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * Rows of a podcast list screen: title, date, duration and cache state of each episode. A tap
 * goes to the TrackClickListener, a long press builds the track menu through the
 * TrackMenuListener.
 */
final class PodcastListAdapter extends RecyclerView.Adapter<PodcastListAdapter.ViewHolder>
{

	public interface TrackClickListener
	{
		void onTrackClick(int position);
	}

	public interface TrackMenuListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
	}

	final class ViewHolder extends RecyclerView.ViewHolder
		implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView date;
		final TextView duration;
		final TextView status;

		ViewHolder(View itemView)
		{
			super(itemView);
			title = itemView.findViewById(R.id.title_text);
			date = itemView.findViewById(R.id.date_text);
			duration = itemView.findViewById(R.id.time_total);
			status = itemView.findViewById(R.id.status_text);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
			itemView.setLongClickable(true);
		}

		void bind(AudioItem item)
		{
			title.setText(item.title);
			date.setText(formatDate(item.date));
			duration.setText((item.durationSeconds > 0) ? TimeFormat.formatSeconds(item.durationSeconds) : "");
			status.setText((cache != null) ? cache.getState(item.uri).getDisplayText(context) : "");
		}

		@Override
		public void onClick(View v)
		{
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && clickListener != null)
				clickListener.onTrackClick(position);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			if (menuListener != null)
				menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}

	private final Context context;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	private final int rowLayoutResId;
	private Playlist playlist;
	private CacheSnapshot cache;

	/**
	 * The playlist and the cache may be null; the rows are inflated from rowLayoutResId.
	 */
	PodcastListAdapter(Context context, TrackClickListener click, TrackMenuListener menu,
		Playlist playlist, CacheSnapshot cache, int rowLayoutResId)
	{
		this.context = context;
		this.clickListener = click;
		this.menuListener = menu;
		this.playlist = playlist;
		this.cache = cache;
		this.rowLayoutResId = rowLayoutResId;
	}

	void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Null while the cache service is not bound; the rows then show no cache state.
	 */
	void setCacheSnapshot(CacheSnapshot cache)
	{
		this.cache = cache;
		notifyDataSetChanged();
	}

	/**
	 * The episode at that row, or null.
	 */
	AudioItem getItem(int position)
	{
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		AudioItem item = getItem(position);
		if (item != null)
			holder.bind(item);
	}

	/**
	 * The feed date in the device's date format, or the feed text when it does not parse.
	 */
	private String formatDate(String text)
	{
		Date d = DateParser.parse(text);
		if (d == null)
			return (text != null) ? text : "";
		return DateFormat.getMediumDateFormat(context).format(d);
	}
}
