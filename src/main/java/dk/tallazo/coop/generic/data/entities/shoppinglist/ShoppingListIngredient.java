/*
 * Maps one shopping list ingredient to the shoppingListIngredients table through ORMLite, with
 * ShoppingListIngredientIntegerDao as its DAO. Each row points at its ShoppingListItem through the
 * shoppingList_id column, which is the link the parent's ingredients collection is loaded through.
 */
package dk.tallazo.coop.generic.data.entities.shoppinglist;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dk.tallazo.coop.generic.data.entities.BaseEntity;
import dk.tallazo.coop.generic.db.dao.ShoppingListIngredientIntegerDao;

@DatabaseTable(tableName = ShoppingListIngredient.TABLE_NAME, daoClass = ShoppingListIngredientIntegerDao.class)
public class ShoppingListIngredient extends BaseEntity {
  public static final String NAME_FIELD_NAME = "name";
  public static final String STATE_FIELD_NAME = "state";
  public static final String SHOPPINGLIST_ID_FIELD_NAME = "shoppingList_id";
  static public final String TABLE_NAME = "shoppingListIngredients";
  @DatabaseField(columnName = STATE_FIELD_NAME)
  public boolean state;
  @DatabaseField(columnName = NAME_FIELD_NAME)
  public String name;
  /**
   * foreign = true stores only the parent's id in this column, and by default ORMLite reads back a
   * parent with just that id filled in.
   */
  @DatabaseField(columnName = SHOPPINGLIST_ID_FIELD_NAME, foreign = true)
  public ShoppingListItem parent;

  @Override
  public void preProcessBeforePersisting() {
    // empty
  }

}
