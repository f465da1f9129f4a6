/*
 * Saves an object graph of entities into SQLite through ORMLite, walking it by reflection.
 * persistEntitiesRecursively is the entry point: it lets the entity prepare itself and saves its
 * single nested entities first. It then either reuses the _id of a matching stored row, or inserts
 * the row and afterwards saves the elements of its foreign collections, read from matching _gson_
 * array fields. Each nested call receives the enclosing class and object, so a child's foreign
 * field of that type is pointed back at its parent instead of being saved again. Insert conflicts
 * are settled by the ONCONFLICT mode, and SQLite constraint failures inside the walk are
 * swallowed.
 */
package dk.tallazo.coop.generic.data.entities;

import android.database.sqlite.SQLiteConstraintException;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import dk.tallazo.coop.generic.core.Util;
import dk.tallazo.coop.generic.data.entities.opskrift.DelOpskrift;
import dk.tallazo.coop.generic.data.entities.opskrift.Opskrift;
import dk.tallazo.coop.generic.db.IGSONable;
import dk.tallazo.coop.generic.db.IORMLiteAble;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class BaseEntity implements IGSONable, IORMLiteAble {
	public static final String TAG = "BaseEntity";
	
	public static final String _ID_FIELD_NAME = "_id";
	/**
	 * Null on a fresh object; ORMLite fills it on create, and the lookups below copy a stored
	 * row's _id onto the object.
	 */
	@DatabaseField(columnName=_ID_FIELD_NAME, generatedId=true)
	public Integer _id;

	public static final String ENABLED_FIELD_NAME = "enabled";
	@DatabaseField(columnName=ENABLED_FIELD_NAME, defaultValue="1")
	public int enabled = 1;
	
	/**
	 * KEEP and DEFAULT share the value 0, so a null onConflict behaves as KEEP.
	 */
	public static final int ONCONFLICT_DEFAULT = 0;
	public static final int ONCONFLICT_KEEP = ONCONFLICT_DEFAULT;
	public static final int ONCONFLICT_UPDATE = 1;
	

	/**
	 * Called on every BaseEntity at the start of persistEntitiesRecursively, before any nested
	 * entity or the row itself is saved.
	 */
	public abstract void preProcessBeforePersisting();
	
	/**
	 * Returns what the caller stores back in its field or array: the same object with _id filled
	 * in, or null when persistEntityItself hit an SQLException it could not settle. A null clazz,
	 * a null value or a value that is not a BaseEntity comes back untouched, which ends the
	 * recursion.
	 */
	public static Object persistEntitiesRecursively(OrmLiteSqliteOpenHelper dbHelper, Integer onConflict, Class<? extends BaseEntity> parentClazz, Object parentObj, Class<? extends BaseEntity> clazz, Object objToSaveTheFieldsOn) throws SQLException {
		if (clazz == null || objToSaveTheFieldsOn == null || !(objToSaveTheFieldsOn instanceof BaseEntity)) {
			return objToSaveTheFieldsOn;
		}
		
		((BaseEntity) objToSaveTheFieldsOn).preProcessBeforePersisting();
		
		Dao<? super BaseEntity, Integer> theDao = (Dao<? super BaseEntity, Integer>) dbHelper.getDao(clazz);

		// Nested single entities are saved first so their _id values exist before this row's
		// foreign columns are written or matched.
		objToSaveTheFieldsOn = recursivelyPersistNestedEntities(dbHelper, onConflict, parentClazz, parentObj, clazz, objToSaveTheFieldsOn);

		// When a stored row matches, its _id is copied over, and both the insert and the
		// collection elements are skipped.
		boolean hasFetchedExistingId = fetchExistingItemsId(clazz, objToSaveTheFieldsOn, theDao);
		
		if (!hasFetchedExistingId) {
			objToSaveTheFieldsOn = persistEntityItself(dbHelper, onConflict, parentClazz, parentObj, clazz, objToSaveTheFieldsOn);
			
			// Collections come after the insert because each element's back-reference to this
			// object needs its _id.
			objToSaveTheFieldsOn = recursivelyPersistNestedCollections(dbHelper, onConflict, clazz, objToSaveTheFieldsOn);
		}
		
		
		return objToSaveTheFieldsOn;
	}

	/**
	 * Each ForeignCollectionField typed ForeignCollection or Collection takes its elements from
	 * the public array field named _gson_ plus the field's name; a collection field items, for
	 * example, is fed from _gson_items. Each element is saved with this object as parent and
	 * replaced in the array by the returned object.
	 */
	private static Object recursivelyPersistNestedCollections(OrmLiteSqliteOpenHelper dbHelper, Integer onConflict, Class<? extends BaseEntity> clazz,
			Object objToSaveTheFieldsOn) {
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {
			try {
				Class<?> fieldType = field.getType();
				if (field.isAnnotationPresent(ForeignCollectionField.class) && (fieldType.equals(ForeignCollection.class) || fieldType.equals(Collection.class) )) {
					
					Field gsonField = null;
					try {
						gsonField = clazz.getField("_gson_"+field.getName());
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					}
					if (gsonField != null && gsonField.getType().isArray()) {
						Class<?> nestedCollectionEntityClass = gsonField.getType().getComponentType();

						boolean isCollectionTypeBaseEntity = Util.checkIfClassHasSuperclassAbove(nestedCollectionEntityClass, BaseEntity.class);
						if (isCollectionTypeBaseEntity) {
							Object[] nestedCollectionEntities = (Object[]) gsonField.get(objToSaveTheFieldsOn);
							if (nestedCollectionEntities != null) {
								for (int i = 0; i < nestedCollectionEntities.length; i++) {
									Object nestedCollectionEntity = nestedCollectionEntities[i];
									Object filledInEntity = persistEntitiesRecursively(dbHelper, onConflict, clazz, objToSaveTheFieldsOn, (Class) nestedCollectionEntityClass, nestedCollectionEntity); // NOTE: Yes nestedCollectionEntityClass is passed as clazz here ignore the "unchecked cast" yellow highlight.
									nestedCollectionEntities[i] = filledInEntity;
								}
							}
						}
					}
					
				}
			} catch(Exception e) {
				// Constraint failures are ignored per field; any other exception aborts the walk
				// as a RuntimeException.
				if (Util.getProtoException(e) instanceof SQLiteConstraintException) {
				} else {
					throw new RuntimeException(e);
				}
			}

		}
		return objToSaveTheFieldsOn;
	}

	/**
	 * Walks each declared field whose type Util reports as a BaseEntity subclass. A foreign field
	 * of the parent's type is set to the parent object, which keeps the walk from going back up.
	 * Any other non-null value is saved recursively with this object as parent and written back.
	 */
	private static Object recursivelyPersistNestedEntities(OrmLiteSqliteOpenHelper dbHelper, Integer onConflict,
			Class<? extends BaseEntity> parentClazz, Object parentObj, Class<? extends BaseEntity> clazz,
			Object objToSaveTheFieldsOn) {
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {
			try {
				Object entityFieldObj = field.get(objToSaveTheFieldsOn);
				Class entityFieldObjClass = field.getType();
				Boolean isFieldTypeBaseEntity = Util.checkIfClassHasSuperclassAbove(entityFieldObjClass, BaseEntity.class);
				if (isFieldTypeBaseEntity) {
					if (parentClazz != null && parentObj != null && entityFieldObjClass.equals(parentClazz)) {
						Boolean hasAnnotation = field.isAnnotationPresent(DatabaseField.class);
						if (hasAnnotation) {
							DatabaseField annoDatabaseField = field.getAnnotation(DatabaseField.class);
							if (annoDatabaseField.foreign()) {
								field.set(objToSaveTheFieldsOn, parentObj);
								continue;
							}
						}
					}
					if (entityFieldObj != null) {
						Object filledInEntity = persistEntitiesRecursively(dbHelper, onConflict, clazz, objToSaveTheFieldsOn, entityFieldObjClass, entityFieldObj);
						field.set(objToSaveTheFieldsOn, filledInEntity);
					}
				}

			} catch(Exception e) {
				if (Util.getProtoException(e) instanceof SQLiteConstraintException) {
				} else {
					throw new RuntimeException(e);
				}
			}

		}
		return objToSaveTheFieldsOn;
	}
	
	/**
	 * Inserts the row, and on a constraint violation onConflict decides: KEEP only copies the
	 * clashing row's _id onto the object, while UPDATE also overwrites that row. Other insert
	 * errors escape as RuntimeException. An SQLException from getDao or from the conflict handling
	 * is printed and makes the result null.
	 */
	private static Object persistEntityItself(OrmLiteSqliteOpenHelper dbHelper, Integer onConflict, Class<? extends BaseEntity> parentClazz, Object parentObj, Class<? extends BaseEntity> clazz, Object objToSaveTheFieldsOn) {
		try {
			Dao theDao = dbHelper.getDao(clazz);
			try {
				theDao.create((BaseEntity) objToSaveTheFieldsOn);
			} catch (SQLException e) {
				if (Util.getProtoException(e) instanceof SQLiteConstraintException) {
				} else {
					throw new RuntimeException(e);
				}
				int onConflictToUse = (onConflict == null) ? ONCONFLICT_DEFAULT : onConflict;
				switch (onConflictToUse) {
				case ONCONFLICT_KEEP:
					fetchExistingItemByUniqueColumns(clazz, objToSaveTheFieldsOn, theDao);			

					break;
				case ONCONFLICT_UPDATE:
					// Opskrift and DelOpskrift are matched on their id column, the other entities on
					// their unique columns.
					if (objToSaveTheFieldsOn instanceof Opskrift) {
						Opskrift ops = (Opskrift) objToSaveTheFieldsOn;
						// Only the first row with the same id column gives its _id; with no match,
						// update runs with the object's current _id.
						List<? super BaseEntity> opskriftWithGivenIdList = theDao.queryForEq("id", ops.id);
						if (opskriftWithGivenIdList.size() > 0) {
							Opskrift opsFromDb = (Opskrift) opskriftWithGivenIdList.get(0);
							((BaseEntity) objToSaveTheFieldsOn)._id = opsFromDb._id; 
						}
						theDao.update((BaseEntity) objToSaveTheFieldsOn);

					} else if (objToSaveTheFieldsOn instanceof DelOpskrift){
						DelOpskrift delOps = (DelOpskrift) objToSaveTheFieldsOn;
						// Every row sharing the id column is overwritten in turn with the same
						// data, leaving _id set to the last match.
						List<? super BaseEntity> opskriftWithGivenIdList = theDao.queryForEq("id", delOps.id);
						for (Object objMatched : opskriftWithGivenIdList) {
							DelOpskrift delOpsMatched = (DelOpskrift) objMatched;
							delOps._id = delOpsMatched._id;
							theDao.update((BaseEntity) objToSaveTheFieldsOn);
						}

						
					} else {
						// If no row matches on unique columns, update runs with the object's
						// current _id.
						fetchExistingItemByUniqueColumns(clazz, objToSaveTheFieldsOn, theDao);
						theDao.update((BaseEntity) objToSaveTheFieldsOn);
					}
					break;
				}

			}

		} catch (SQLException e) {
			e.printStackTrace();
			objToSaveTheFieldsOn = null;
		}
		return objToSaveTheFieldsOn;
	}
	
	/**
	 * Looks up the stored row that an insert conflicted with: equal on one of the unique columns,
	 * or on every column of the unique combination. On a hit it copies the row's _id onto the
	 * object and returns true.
	 */
	@SuppressWarnings("unchecked")
	private static boolean fetchExistingItemByUniqueColumns(Class<? extends BaseEntity> clazz, Object objToSaveTheFieldsOn, Dao<? super BaseEntity, Integer> theDao) throws SQLException {
		// Each unique or unique-combo column adds an equality clause bound to the object's value
		// through a SelectArg.
		Where where = theDao.queryBuilder().where();
		int uniqueColumns = 0;
		boolean combination = false;
		for (FieldType fieldType : ((BaseDaoImpl) theDao).getTableInfo().getFieldTypes()) {
			if (fieldType.isUnique() || fieldType.isUniqueCombo()) {
				where.eq(fieldType.getDbColumnName(), new SelectArg(fieldType.extractJavaFieldValue(objToSaveTheFieldsOn)));
				uniqueColumns++;
				// Keeps the flag of the last matching column, so that column alone decides between
				// and and or.
				combination = fieldType.isUniqueCombo();
			}
		}
		if (uniqueColumns == 0) {
			return false;
		}
		// where.and(n) and where.or(n) join the last n clauses: two unique-combo columns must both
		// match, while two plain unique columns need only one.
		List<BaseEntity> existingItems = (List<BaseEntity>) (combination ? where.and(uniqueColumns) : where.or(uniqueColumns)).query();
		
		if (existingItems != null && existingItems != Collections.EMPTY_LIST && existingItems.size() > 0) {
			try {
				// _id is public and inherited from BaseEntity, so getField finds it; reflection
				// failures are printed and the method returns false.
				clazz.getField("_id").set(objToSaveTheFieldsOn, existingItems.get(0)._id);
				return true;
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (SecurityException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			} catch (NoSuchFieldException e1) {
				e1.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Uses ORMLite's queryForMatchingArgs, which matches on the fields set on the object, and
	 * copies the first hit's _id, returning true only when that copy succeeds.
	 */
	private static boolean fetchExistingItemsId(Class<? extends BaseEntity> clazz, Object objToSaveTheFieldsOn, Dao<? super BaseEntity, Integer> theDao) throws SQLException {
		List<BaseEntity> existingItems = (List<BaseEntity>) theDao.queryForMatchingArgs((BaseEntity) objToSaveTheFieldsOn);
		
		if (existingItems != null && existingItems != Collections.EMPTY_LIST && existingItems.size() > 0) {
			try {
				clazz.getField("_id").set(objToSaveTheFieldsOn, existingItems.get(0)._id);
				return true;
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (SecurityException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			} catch (NoSuchFieldException e1) {
				e1.printStackTrace();
			}
		}
		return false;
	}

}
