/*
 * Holds a player's display data, seat, level and hand, and builds such players either from JSON or
 * at random. fromJson and toJson carry only name and avatar. Seat, level and hand are therefore
 * not part of the serialized form and come back as their defaults after a round trip.
 * randomPlayers draws names from Android string-array resources, so it needs a Context that can
 * reach the app's resources.
 */
package com.evnelia.actvs.classes;

import android.content.Context;

import com.evnelia.actvs.R;
import com.evnelia.actvs.game.Seat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class Player {

    public static final int[] maleAvatars = {
            0
    };

    public static final int[] femaleAvatars = {
            0
    };

    public int avatar;
    public String name;
    public Seat seat;
    public int level = 1;
    public List<Card> hand = new ArrayList<>();

    /**
     * Returns null instead of throwing when either key is missing or has the wrong type, so
     * callers must check the result.
     */
    public static Player fromJson(JSONObject jsonObject) {
        try {
            Player player = new Player();
            player.name = jsonObject.getString("name");
            player.avatar = jsonObject.getInt("avatar");
            return player;
        }catch (Exception ex){
            return null;
        }
    }

    public static List<Player> randomPlayers(Context context , int count){
        ArrayList<Player> players = new ArrayList<>();
        final Random random = new Random();
        for(int i = 0 ; i<count ; i++){
            Player player = new Player();
            int avatar;
            // A fair coin picks which name list and which avatar array are used together, so a
            // player's name and avatar come from the same group.
            if(new Random().nextInt(2) == 0){
                player.name = context.getResources().getStringArray(R.array.mele_names)[random.nextInt(context.getResources().getStringArray(R.array.mele_names).length)];
                avatar = maleAvatars[random.nextInt(maleAvatars.length)];
            }else{
                player.name = context.getResources().getStringArray(R.array.female_names)[random.nextInt(context.getResources().getStringArray(R.array.female_names).length)];
                avatar = femaleAvatars[random.nextInt(femaleAvatars.length)];
            }
            player.avatar = avatar;
            players.add(player);
        }
        return players;
    }

    /**
     * Mirror of fromJson: writes exactly the two keys it reads, and returns null if building the
     * object fails.
     */
    public JSONObject toJson(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name" , this.name);
            jsonObject.put("avatar" , this.avatar);
            return jsonObject;
        }catch (Exception ex){
            return null;
        }
    }
}
