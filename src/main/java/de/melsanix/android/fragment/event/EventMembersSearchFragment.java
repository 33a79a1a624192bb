/*
 * Dialog fragment that filters an event's members by name and lists the matches, passing clicks on
 * a result to a registered listener. onCreate loads the event from the "event_id" argument and
 * creates the adapter. Each editor action on the search field clears the list, cancels any running
 * search and starts a background task that matches names case-insensitively. The task's results
 * are appended to the adapter on the UI thread.
 */
package de.melsanix.android.fragment.event;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.SportsEvent;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.fragment.dialog.LemonadeDialogFragment;
import de.melsanix.android.request.UserSearchRequest;
import de.melsanix.android.view.adapter.event.EventMemberAdapter;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class EventMembersSearchFragment extends LemonadeDialogFragment
{
	private final static String TAG = EventMembersSearchFragment.class.getSimpleName();
	
	@InjectView(R.id.event_search_invite_description_textview)
	private TextView	descriptionTextView;
	@InjectView(R.id.event_search_invite_title_textview)
	private TextView	titleTextView;
	@InjectView(R.id.event_search_invite_listview)
	private ListView	membersListView;
	@InjectView(R.id.event_search_invite_edittext)
	private EditText	searchEditText;
	
	private Button		inviteButton;	
	
	private	SportsEvent					sportsEvent;
	private	List<User>					eventMembers;
	private EventMemberAdapter			eventMemberAdapter;
	private	OnSearchResultClickListener	onSearchResultClickListener;
	private	SearchUserFromDatabaseTask	searchTask;
	
	/**
	 * The id is stored under "event_id", the key onCreate reads back.
	 */
	public	static	EventMembersSearchFragment	newInstance(int eventId)
	{
		EventMembersSearchFragment fragment = new EventMembersSearchFragment();
		Bundle args 	= new Bundle();
		args.putInt("event_id", eventId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected Dialog onCreateDialog(Bundle savedInstanceState, AlertDialog.Builder alertBuilder)
	{
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getArguments();
		if( bundle != null )
		{
			// getInt returns 0 when the key is absent.
			int sportsEventId = bundle.getInt("event_id");
			sportsEvent	= SportsEvent.getSportsEventById(sportsEventId);
		}
			
		eventMembers 		= new ArrayList<User>();
		// A single adapter is created here, so the list view built in onCreateView and every
		// search share it.
		eventMemberAdapter 	= new EventMemberAdapter(getActivity(), eventMembers);
		eventMemberAdapter.setItemResourceId(R.layout.list_event_member_search_result_item);
		// Click listener
		eventMemberAdapter.setOnClickListener(new EventMemberAdapter.IEventMemberInteractionListener()
		{	
			@Override
			public void onMemberClick(View targetView, User targetUser)
			{
				// Clicks are dropped until setOnSearchResultClickListener has been called.
				if( onSearchResultClickListener  != null )
				{
					onSearchResultClickListener.onClick(targetView, targetUser);
				}
			}
			@Override
			public void onMemberChanged()
			{
				
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		View rootView = getRootView(R.layout.fragment_event_search_invite_members);
		
		titleTextView = (TextView)rootView.findViewById(R.id.event_search_invite_title_textview);
		titleTextView.setText("Search For Users");
		
		searchEditText = (EditText)rootView.findViewById(R.id.event_search_invite_edittext);
		searchEditText.setOnEditorActionListener(editorActionListener);
		searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		// A TextView holds only one editor action listener, so this one replaces
		// editorActionListener set two lines above.
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				
				Log.d(TAG,"actionId = "+actionId);
				Log.d(TAG,"event ="+event);
				if(event != null )
				{
					Log.d(TAG,"event.getCharacters = "+event.getCharacters());
				}
				Log.d(TAG,v.getText().toString());
				
				// Any editor action starts a search, whether it comes from an IME action or a key
				// event. An empty keyword matches every member, because indexOf("") returns 0.
				if( searchEditText.getText()!= null)
				{
					String keyword = searchEditText.getText().toString();
					searchUserFromDatabase(keyword);
					handled = true;
				}
				return handled;
			}
		});
		
		descriptionTextView = (TextView)rootView.findViewById(R.id.event_search_invite_description_textview);
		descriptionTextView.setText("You can search for users by username.");
		
		membersListView	= (ListView)rootView.findViewById(R.id.event_search_invite_listview);
		membersListView.setAdapter(eventMemberAdapter);
		
		inviteButton	= (Button)rootView.findViewById(R.id.event_search_invite_button);
		// The invite button from the shared layout is hidden in this search dialog.
		inviteButton.setVisibility(View.GONE);
		
		return rootView;
	}
	
	/**
	 * Clears the current results by posting to the UI thread, which is where the adapter is
	 * touched. Nothing is cleared while the fragment has no activity.
	 */
	private void startLoading()
	{
		// Clear eventMemberAdapter
		if(activity!=null)
		{
			activity.runOnUiThread(new Runnable(){
				public void run()
				{
					EventMembersSearchFragment.this.eventMemberAdapter.clear();
					EventMembersSearchFragment.this.eventMemberAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	public void	setOnSearchResultClickListener(OnSearchResultClickListener l)
	{
		// Clear data		
		startLoading();
		
		onSearchResultClickListener = l;
	}
	
	private	void	searchUserFromDatabase(String keyword)
	{
		// Clear data		
		startLoading();
		
		if( searchTask != null )
		{
			// cancel(false) does not interrupt doInBackground, but a cancelled AsyncTask calls
			// onCancelled instead of onPostExecute, so stale results are not appended.
			searchTask.cancel(false);
		}
		searchTask = new SearchUserFromDatabaseTask();
		searchTask.execute(keyword);
	}
	
	private void searchUserToServer(String keyword)
	{
		UserSearchRequest userSearchRequest = new UserSearchRequest(
				activity, 
				new Response.Listener()
				{
					@Override
					public void onResponse(Object response)
					{
						List<User> searchResults = (List<User>) response;
						if( searchResults.size()>0)
						{
							for(int i = 0; i< searchResults.size();i++ )
							{
								eventMemberAdapter.add(searchResults.get(i));
							}
							eventMemberAdapter.notifyDataSetChanged();
						}
					}
				}, 
				new Response.ErrorListener(){

					@Override
					public void onErrorResponse(VolleyError error)
					{
						
					}
				});
		
		userSearchRequest.setParams(keyword);
		doRequest(userSearchRequest, false, false, networkErrorListener);
	}

	/**
	 * Keeps member order. Matching is a case-insensitive substring test, so the keyword "ann"
	 * matches the name "Joanna".
	 */
	class SearchUserFromDatabaseTask extends AsyncTask<String, Void, List<User>>
	{
		@Override
		protected List<User> doInBackground(String... params)
		{
			String keyword 	 = params[0];
			
			List<User> searchResults = new ArrayList<User>();
			
			List<User> members = sportsEvent.getMembers();
			if( members != null )
			{
				for(int i = 0; i< members.size();i++ )
				{
					User user = members.get(i);
					
					// Compare name
					Log.d(TAG, "keyword = "+keyword+" search target = "+user.name);
					if( user.name.toLowerCase().indexOf(keyword.toLowerCase()) >= 0 )
					{
						searchResults.add(user);
					}
				}
			}
			return searchResults;
		}
		
		@Override
		protected void onPostExecute(final List<User> users)
		{
			if(activity!=null)
			{
				// onPostExecute already runs on the UI thread, so runOnUiThread executes the
				// runnable immediately.
				activity.runOnUiThread(new Runnable(){
					public void run()
					{
						if( users != null)
						{
							for(int i = 0; i< users.size();i++ )
							{
								eventMemberAdapter.add(users.get(i));
							}
							eventMemberAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}	
	}
	
	public	interface OnSearchResultClickListener
	{
		public	void	onClick(View targetView, User clickedUser);
	}
}
