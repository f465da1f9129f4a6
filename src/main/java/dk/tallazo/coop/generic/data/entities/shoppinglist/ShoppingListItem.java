/*
 * Maps a named, dated shopping list to the shoppingList table through ORMLite, with
 * ShoppingListIntegerDao as its DAO. Its ingredients are not stored in this table: ORMLite fills
 * the collection from ShoppingListIngredient rows whose parent column holds this list's id.
 */
package dk.tallazo.coop.generic.data.entities.shoppinglist;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import dk.tallazo.coop.generic.data.entities.BaseEntity;
import dk.tallazo.coop.generic.db.dao.ShoppingListIntegerDao;

import java.util.Date;

@DatabaseTable(tableName = ShoppingListItem.TABLE_NAME, daoClass = ShoppingListIntegerDao.class)
public class ShoppingListItem extends BaseEntity {
  public static final String NAME_FIELD_NAME = "name";
  public static final String DATE_FIELD_NAME = "date";
  public static final String INGREDIENTS_FIELD_NAME = "ingredients";
  static public final String TABLE_NAME = "shoppingList";

  @DatabaseField(columnName = NAME_FIELD_NAME)
  public String name;
  @DatabaseField(columnName = DATE_FIELD_NAME)
  public Date date;
  /**
   * The collection is found through ShoppingListIngredient's foreign field, and it stays null on
   * objects built with new until ORMLite assigns it.
   */
  @ForeignCollectionField(columnName = INGREDIENTS_FIELD_NAME)
  public ForeignCollection<ShoppingListIngredient> ingredients;

  @Override
  public void preProcessBeforePersisting() {
    // empty
  }
}
