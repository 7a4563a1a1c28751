/*
 * Shows AppState.gameNames as a tappable list; a tap goes through GameItemClickListener to
 * onGameClicked, which records the position, refreshes the list and opens the Create room for the
 * chosen game.
 */
package app.com.miniGames;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.game.session.AppState;

/* Danh sách game: chạm vào một game để tạo phòng chơi game đó */
public class CreateGame extends Activity {

	ListView gameList;

	GameListAdapter gameAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.create_game );
		gameList = (ListView)findViewById( R.id.listGame );
		gameAdapter = new GameListAdapter( this , new ArrayAdapter( this ,
				android.R.layout.simple_list_item_1 , AppState.gameNames ) );
		gameList.setAdapter( gameAdapter );
		gameList.setOnItemClickListener( new GameItemClickListener( this , gameAdapter ) );
	}

	/**
	 * previousIndex is stored and the list refreshed even when the row has no item; only a
	 * non-null item becomes AppState.selectedGame and opens Create.
	 */
	static void onGameClicked(CreateGame game, int index, GameListAdapter adapter) {
		AppState.previousIndex = index;
		adapter.notifyDataSetChanged();
		if ( adapter.getItem( index ) != null ) {
			AppState.selectedGame = (String)adapter.getItem( index );
			game.startActivity( new Intent( game , Create.class ) );
		}
	}
}
