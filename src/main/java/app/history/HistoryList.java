/*
 * Keeps one kind of code history (scanned, created or favorites) as nine parallel string lists in
 * HistoryStore, where position i of every list describes the same entry. The history type only
 * picks the nine storage keys. The getters read straight from the store on each call. The
 * structural methods reload all lists into fields with refresh, edit the same index in each, and
 * write all nine back. addOrUpdate checks the scanned and created histories through fresh
 * instances and mirrors a moved favorite into the favorites history.
 */
package app.history;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.storage.HistoryStore;

import java.util.ArrayList;

public class HistoryList {
    private final Context context;
    public enum HistoryType {
        SCANNED_HISTORY, CREATED_HISTORY, FAVORITES_HISTORY
    }
    private String idsKey;
    private String typeKey;
    private String resultKey;
    private String titleKey;
    private String dateKey;
    private String colorKey;
    private String storeImagesKey;
    private String favoriteKey;
    private String imageDataKey;

    /**
     * Field copies of the stored lists, valid only right after a reload; the getters bypass them
     * and go to the store.
     */
    private ArrayList<String> ids = new ArrayList<>();
    private ArrayList<String> types = new ArrayList<>();
    private ArrayList<String> results = new ArrayList<>();
    private ArrayList<String> titles = new ArrayList<>();
    private ArrayList<String> dates = new ArrayList<>();
    private ArrayList<String> colors = new ArrayList<>();
    private ArrayList<String> storeImages = new ArrayList<>();
    private ArrayList<String> favorites = new ArrayList<>();
    private ArrayList<String> imageData = new ArrayList<>();


    private ArrayList<String> loadList(String key) { return HistoryStore.getInstance(context).getList(key); }
    private void saveList(String key, ArrayList<String> list) { HistoryStore.getInstance(context).putList(key, list); }
    /**
     * Every structural edit ends here with all nine lists changed at the same index; writing them
     * together is what keeps position i aligned across keys.
     */
    private void saveAll() {
        saveList(idsKey, ids);
        saveList(typeKey, types);
        saveList(resultKey, results);
        saveList(titleKey, titles);
        saveList(dateKey, dates);
        saveList(colorKey, colors);
        saveList(storeImagesKey, storeImages);
        saveList(favoriteKey, favorites);
        saveList(imageDataKey, imageData);
    }

    /**
     * The keys must be set before refresh, because refresh loads by those keys.
     */
    public HistoryList(Context context, HistoryType type) {
        this.context = context;
        initKeys(type);
        refresh();
    }
    /**
     * Any type other than scanned or created falls to the favorites keys. The key texts match the
     * ones HistoryMigration reads and fills.
     */
    private void initKeys(HistoryType type) {
        if(type == HistoryType.SCANNED_HISTORY) {
            this.idsKey = "ids_list_of_scanned";
            this.typeKey = "type_of_code_scanned";
            this.resultKey = "result_list_of_scanned";
            this.titleKey = "title_list_of_scanned";
            this.dateKey = "date_list_of_scanned";
            this.colorKey = "color_list_of_scanned";
            this.storeImagesKey = "store_images_list_of_scanned";
            this.favoriteKey = "is_favorite_of_scanned";
            this.imageDataKey = "image_data_of_scanned";
        } else if(type == HistoryType.CREATED_HISTORY) {
            this.idsKey = "ids_list_of_created";
            this.typeKey = "type_of_code_created";
            this.resultKey = "result_list_of_created";
            this.titleKey = "title_list_of_created";
            this.dateKey = "date_list_of_created";
            this.colorKey = "color_list_of_created";
            this.storeImagesKey = "store_images_list_of_created";
            this.favoriteKey = "is_favorite_of_created";
            this.imageDataKey = "image_data_of_created";
        } else {
            this.idsKey = "ids_list_of_favorites";
            this.typeKey = "type_of_code_favorites";
            this.resultKey = "result_list_of_favorites";
            this.titleKey = "title_list_of_favorites";
            this.dateKey = "date_list_of_favorites";
            this.colorKey = "color_list_of_favorites";
            this.storeImagesKey = "store_images_list_of_favorites";
            this.favoriteKey = "is_favorite_of_favorites";
            this.imageDataKey = "image_data_of_favorites";
        }
    }

    // Getters
    public ArrayList<String> getColors() { return loadList(colorKey); }
    /**
     * Like the color getter above, each getter loads from the store on every call and neither uses
     * nor updates the cached fields.
     */
    public ArrayList<String> getDates() { return loadList(dateKey); }
    public ArrayList<String> getIds() { return loadList(idsKey); }
    public ArrayList<String> getImageData() { return loadList(imageDataKey); }
    public ArrayList<String> getFavorites() { return loadList(favoriteKey); }
    public ArrayList<String> getStoreImages() { return loadList(storeImagesKey); }
    public ArrayList<String> getResults() { return loadList(resultKey); }
    public ArrayList<String> getTitles() { return loadList(titleKey); }
    public ArrayList<String> getTypes() { return loadList(typeKey); }

    /**
     * Nulls every cached list and passes those nulls to the store. The fields stay null until a
     * method reloads them; each other mutating method reloads what it uses before touching it.
     */
    public void clear() {
        ids = null; types = null; results = null; titles = null; dates = null;
        colors = null; storeImages = null;  favorites = null; imageData = null;
        saveAll();
    }

    /**
     * Removes the first entry whose id matches, at the same index in all nine lists. If any list
     * is shorter than ids, remove throws and the error is logged with every list's contents.
     * Nothing is saved in that case, because saveAll comes after the removals, and the half-edited
     * fields are replaced by the next refresh.
     */
    public void removeById(String id){
        refresh();
        try {
            if (ids.contains(id)) {
                int position = ids.indexOf(id);
                ids.remove(position); types.remove(position); results.remove(position); titles.remove(position);
                dates.remove(position); colors.remove(position); storeImages.remove(position);
                favorites.remove(position); imageData.remove(position);
                saveAll();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log(
                    "removeDataById error, id: " + id +
                            "\n list data: " +
                            "\n idsList: '" + ids +
                            "'\n\n typeList: '" + types +
                            "'\n\n resultList: '" + results +
                            "'\n\n titleList: '" + titles +
                            "'\n\n dateList: '" + dates +
                            "'\n\n colorList: '" + colors +
                            "'\n\n isStoreImageList: '" + storeImages +
                            "'\n\n isStarCheckedList: '" + favorites +
                            "'\n\n imageDataList: '" + imageData +
                            "'\n\n\n error text: \n" + e.getMessage()
            );
        }
    }

    /**
     * Each id removes at most its first match, and the index is looked up again after every
     * removal, so earlier removals cannot shift a later lookup onto the wrong entry. Unlike
     * removeById, an index error here propagates. The lists are saved once at the end, even when
     * no id matched.
     */
    public void removeAll(ArrayList<String> idsToRemove) {
        refresh();
        for (String value : idsToRemove) {
            if (ids.contains(value)) {
                int position = ids.indexOf(value);
                ids.remove(position); types.remove(position); results.remove(position); titles.remove(position);
                dates.remove(position); colors.remove(position); storeImages.remove(position);
                favorites.remove(position); imageData.remove(position);
            }
        }
        saveAll();
    }

    /**
     * Appends without checking for a duplicate id or result; addOrUpdate is the method that
     * performs those checks.
     */
    public void addItem(String id, String type, String text, String title, String date, String color, String storeImage, String star, String imageData) {
        refresh();
        ids.add(id);
        types.add(type);
        results.add(text);
        titles.add(title);
        dates.add(date);
        colors.add(color);
        storeImages.add(storeImage);
        favorites.add(star);
        this.imageData.add(imageData);
        saveAll();
    }

    /**
     * Does nothing when the id already exists in the scanned or created history, whatever kind
     * this list is.
     */
    public void addOrUpdate(String id, String type, String text, String title, String date, String color, String storeImage, String star, String imageData) {
        refresh();
        ArrayList<String> idsListOfScanned =  new HistoryList(context, HistoryType.SCANNED_HISTORY).getIds();
        ArrayList<String> idsListOfCreated =  new HistoryList(context, HistoryType.CREATED_HISTORY).getIds();

        if(!idsListOfScanned.contains(id) && !idsListOfCreated.contains(id)) {
            // A result already present is moved to the end rather than duplicated. It keeps its
            // old id and favorite flag, takes the new type, title, date, color and image values,
            // and the star argument is ignored. For example, with results [a, b] and text a, the
            // list ends as [b, a].
            if(results.indexOf(text) != -1) {
                HistoryList historyList;
                String IdForUpdate = ids.get(results.indexOf(text));
                String isFavorite = favorites.get(results.indexOf(text));
                // A favorite copy is also replaced in the favorites history under the same id, so
                // both histories keep referring to one entry.
                if(isFavorite.equals("true")) {
                    historyList = new HistoryList(context, HistoryType.FAVORITES_HISTORY);
                    historyList.removeById(IdForUpdate);
                    historyList.addItem(IdForUpdate, type, text, title, date, color, storeImage, isFavorite, imageData);
                }
                // The move goes through removeById and addItem, each of which reloads and saves on
                // its own.
                removeById(IdForUpdate);
                addItem(IdForUpdate, type, text, title, date, color, storeImage, isFavorite, imageData );
            } else {
                // New result: appended to the fields loaded by the refresh at the top, then saved,
                // the same as addItem does.
                ids.add(id);
                types.add(type);
                results.add(text);
                titles.add(title);
                dates.add(date);
                colors.add(color);
                storeImages.add(storeImage);
                favorites.add(star);
                this.imageData.add(imageData);
                saveAll();
            }
        }
    }

    /**
     * Reloads only ids and colors and saves only the color key. The other cached lists are left as
     * they were; the structural methods tolerate this because they reload first. An unknown id
     * changes and saves nothing.
     */
    public void setColor(String id, String color) {
        ids = getIds();
        colors = getColors();
        if(ids.contains(id)) {
            colors.set(ids.indexOf(id), color);
            saveList(colorKey, colors);
        }
    }

    /**
     * Same pattern as setColor, applied to the favorite flag list.
     */
    public void setFavorite(String id, String favorite) {
        ids = getIds();
        favorites = getFavorites();
        if(ids.contains(id)) {
            favorites.set(ids.indexOf(id), favorite);
            saveList(favoriteKey, favorites);
        }
    }

    /**
     * Unknown ids are skipped; the favorite list is saved once after the loop even if nothing
     * matched.
     */
    public void setFavorites(ArrayList<String> idsToFavorite, String favorite) {
        ids = getIds();
        favorites = getFavorites();
        for (String value : idsToFavorite) {
            if (ids.contains(value)) {
                favorites.set(ids.indexOf(value), favorite);
            }
        }
        saveList(favoriteKey, favorites);
    }

    /**
     * Same pattern as setColor, applied to the title list.
     */
    public void setTitle(String id, String title){
        ids = getIds();
        titles = getTitles();
        if(ids.contains(id)) {
            titles.set(ids.indexOf(id), title);
            saveList(titleKey, titles);
        }
    }

    /**
     * Reloads all nine lists from the store; every structural change starts here, so edits apply
     * to stored data rather than to stale fields.
     */
    public void refresh() {
        ids = getIds();
        types = getTypes();
        results = getResults();
        titles = getTitles();
        dates = getDates();
        colors = getColors();
        storeImages = getStoreImages();
        favorites = getFavorites();
        imageData = getImageData();
    }
}
