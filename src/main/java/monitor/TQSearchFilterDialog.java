/*
 * Lets the user pick a market, a board within that market and a match condition, then reports the
 * three spinner positions to a callback when OK is pressed. Market names and per-market board
 * names come from the SearchModel passed in. The board list always starts with an "all" entry, so
 * board index 0 means all and index k means the model's board k-1. Choices are only recorded in
 * the last*Index fields as the spinners change; the callback runs only from the OK button.
 */
package monitor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.tq.R;

import java.util.ArrayList;

import model.SearchModel;

public class TQSearchFilterDialog extends Dialog implements android.view.View.OnClickListener{
	
	private Button 		okButton;
	Spinner 			spinner_market;
	Spinner 			spinner_board;
	Spinner 			spinner_condition;
	/**
	 * Last position chosen in each spinner, passed unchanged to the callback; each starts at 0,
	 * matching the spinner's first item.
	 */
	int 				lastConditionIndex=0;
	int 				lastMarketIndex=0;
	int 				lastBoardIndex=0;
	
	ArrayList<String>   market_list=new ArrayList<String>(); // 市場list
	/**
	 * One list instance reused by board_adapter, so market changes refill it in place rather than
	 * replacing it.
	 */
	ArrayList<String>   board_list=new ArrayList<String>(); // 板塊list
	ArrayAdapter<String> board_adapter;

	
	private SearchDialogListener listener;
	Context con;
	SearchModel searchModel;
	
	public TQSearchFilterDialog(Activity parent,Context context, SearchDialogListener callback,SearchModel s){
		super(context);
		this.con=context;
		searchModel=s;
		this.listener=callback;
		// The owner must be set here because onCreate reads the title string through
		// getOwnerActivity().
		setOwnerActivity(parent);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		setContentView(R.layout.search_filter);
		
		setTitle(getOwnerActivity().getResources().getString(R.string.SEARCH_OPTION));
		
		okButton = (Button) findViewById(R.id.okButton);
		okButton.setOnClickListener(this);
		
		spinner_market=(Spinner)findViewById(R.id.spinner_market);
		spinner_board=(Spinner)findViewById(R.id.spinner_board);
		spinner_condition=(Spinner)findViewById(R.id.spinner_condition);
		
		spinner_market.setTag("market");
		spinner_board.setTag("board");
		spinner_condition.setTag("condition");
		ArrayList<String> marketNames=searchModel.getMarketNames();
		String s;
		for(int i=0;i<marketNames.size();i++){
			// Names are trimmed for display; their order, and so each market index, follows the
			// model's list.
			s=marketNames.get(i).trim();
			market_list.add(s);
		}
		
		ArrayAdapter<String> market_adapter=new ArrayAdapter<String>(con,
				android.R.layout.simple_spinner_item,market_list);
		market_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_market.setAdapter(market_adapter);
		spinner_market.setOnItemSelectedListener(itemListener);
		
		ArrayList<String> condition_list=new ArrayList<String>();
		// This order fixes the condition indices: 0 code, 1 name starts with, 2 name contains.
		condition_list.add(con.getString(R.string.SEARCH_CODE));
		condition_list.add(con.getString(R.string.SEARCH_N_START));
		condition_list.add(con.getString(R.string.SEARCH_N_CONTAIN));
		
		ArrayAdapter<String> condition_adapter=new ArrayAdapter<String>(con,
				android.R.layout.simple_spinner_item,condition_list);
		condition_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_condition.setAdapter(condition_adapter);
		spinner_condition.setOnItemSelectedListener(itemListener);
		// Shows the boards of lastMarketIndex (0 at this point); the board listener is attached
		// only after its adapter is in place.
		updateBoard();
		spinner_board.setOnItemSelectedListener(itemListener);
	}
	
	public void updateBoard(){
		ArrayList<String> boards=searchModel.getBoards(lastMarketIndex);
		board_list.add(con.getString(R.string.SEARCH_ALL));
		
		String s;
		for(int i=0,c=boards.size();i<c;i++){
			s=boards.get(i);
			board_list.add(s);
		}
		
		board_adapter=new ArrayAdapter<String>(con,
				android.R.layout.simple_spinner_item,board_list);
		board_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_board.setAdapter(board_adapter);
	}
	
	AdapterView.OnItemSelectedListener itemListener=new AdapterView.OnItemSelectedListener(){
		public void onItemSelected(AdapterView<?> parent, View v, int position,long id){
			int parentId=parent.getId();
			
			switch(parentId){
			case R.id.spinner_market:
				// Reselecting the current market, including the initial position 0, does not
				// rebuild the board list.
				if(position!=lastMarketIndex){
					board_list.clear();
					ArrayList<String> boards=searchModel.getBoards(position);
					String s;
					// "All" is re-added at index 0 so board positions keep the same meaning after
					// a market change.
					board_list.add(con.getString(R.string.SEARCH_ALL));
					
					for(int i=0,c=boards.size();i<c;i++){
						s=boards.get(i);
						board_list.add(s);
					}
					board_adapter.notifyDataSetChanged();
					lastMarketIndex=position;
				}
				break;
			case R.id.spinner_board:
				lastBoardIndex=position;
				break;
			case R.id.spinner_condition:
				lastConditionIndex=position;
				break;
			}
		}
		
		public void onNothingSelected(AdapterView<?> parent){
			
		}
	};
	
	public void onClick(View v){
		if(v.getId()==R.id.okButton){
			// Dismissal is requested before the callback runs.
			dismiss();
			listener.onSearchConditionChanged(lastMarketIndex,lastBoardIndex,lastConditionIndex);
		}
	}
	
	/**
	 * Implemented by the caller to receive the chosen market, board and condition positions.
	 */
	interface SearchDialogListener{
		public void onSearchConditionChanged(int marketIndex,int boardIndex,int conditionIndex);
		
	}
}
