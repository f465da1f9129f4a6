/*
 * Opskrift is read by Gson from JSON as a tree of Billed, Kategori with Underkategori, and
 * DelOpskrift with Ingrediens arrays, and is stored by ORMLite in the opskrifter table. Before
 * saving, preProcessBeforePersisting turns those arrays into mapping objects in non-persisted
 * _gson_ fields and builds _searchString. After loading, the eager ForeignCollection fields hold
 * the stored mappings. The static helpers take these collections to render HTML-style display
 * strings, pick an image URL and format EnergiFordeling values, and deepRefresh reloads the
 * DelOpskrift and Ingrediens graph.
 */
package dk.tallazo.coop.generic.data.entities.opskrift;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import dk.tallazo.coop.generic.core.MyApplication;
import dk.tallazo.coop.generic.data.entities.BaseEntity;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.db.dao.OpskriftIntegerDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = Opskrift.TABLE_NAME, daoClass = OpskriftIntegerDao.class)
public class Opskrift extends BaseEntity {

	/* DATABASE PROPERTIES */
	public static final String TABLE_NAME = "opskrifter";

	public static final String ID_FIELD_NAME = "id";
	public static final String MD5_FIELD_NAME = "md5";
	public static final String NAVN_FIELD_NAME = "navn";
	public static final String UNDERTITLE_FIELD_NAME = "underTitle";
	public static final String SORTERINGSNUMMER_FIELD_NAME = "sorteringsNummer";
	public static final String OVNTEMPERATUR_FIELD_NAME = "ovnTemperatur";
	public static final String KORTBESKRIVELSE_FIELD_NAME = "kortBeskrivelse";

	public static final String ENERGIFORDELING_FIELD_NAME = "energiFordeling_id";

	public static final String PERSONANTAL_FIELD_NAME = "personAntal";
	public static final String FORBEREDNINGSTID_FIELD_NAME = "forberedningsTid";
	public static final String TILBEREDNINGSTID_FIELD_NAME = "tilberedningsTid";
	public static final String KOKKENSNAVN_FIELD_NAME = "kokkensNavn";
	public static final String KOKKENSRAAD_FIELD_NAME = "kokkensRaad";
	public static final String CENTRALLABSRAAD_FIELD_NAME = "centralLabsRaad";

	public static final String SEARCHSTRING_FIELD_NAME = "_searchString";

	public static final String WEBSTEDID_FIELD_NAME = "webstedId";
	public static final String LANDID_FIELD_NAME = "landId";

	public static final String TEKST_FIELD_NAME = "tekst";

	public static final String KATEGORIANDUNDERKATEGORIPAIRMAP_FIELD_NAME = "kategoriAndUnderkategoriPairMap";

	/* JSON PROPERTIES */
	@Expose
	@SerializedName("Id")
	@DatabaseField(columnName = ID_FIELD_NAME, unique = true)
	public long id;

	@Expose
	@SerializedName("MD5")
	@DatabaseField(columnName = MD5_FIELD_NAME, unique = true)
	public String md5;

	@Expose
	@SerializedName("Navn")
	@DatabaseField(columnName = NAVN_FIELD_NAME)
	public String navn;

	@Expose
	@SerializedName("UnderTitle")
	@DatabaseField(columnName = UNDERTITLE_FIELD_NAME)
	public String underTitle;

	@Expose
	@SerializedName("SorteringsNummer")
	@DatabaseField(columnName = SORTERINGSNUMMER_FIELD_NAME)
	public long sorteringsNummer;

	@Expose
	@SerializedName("OvnTemperatur")
	@DatabaseField(columnName = OVNTEMPERATUR_FIELD_NAME)
	public String ovnTemperatur;

	@Expose
	@SerializedName("KortBeskrivelse")
	@DatabaseField(columnName = KORTBESKRIVELSE_FIELD_NAME)
	public String kortBeskrivelse;

	/**
	 * Stored as a foreign key. foreignAutoRefresh loads the full EnergiFordeling when an Opskrift
	 * is read, so the energy helpers below get filled values when given this field.
	 */
	@Expose
	@SerializedName("EnergiFordeling")
	@DatabaseField(columnName = ENERGIFORDELING_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
	public EnergiFordeling energiFordeling;

	@Expose
	@SerializedName("PersonAntal")
	@DatabaseField(columnName = PERSONANTAL_FIELD_NAME)
	public int personAntal;

	@Expose
	@SerializedName("ForberedningsTid")
	@DatabaseField(columnName = FORBEREDNINGSTID_FIELD_NAME)
	public String forberedningsTid;

	@Expose
	@SerializedName("TilberedningsTid")
	@DatabaseField(columnName = TILBEREDNINGSTID_FIELD_NAME)
	public String tilberedningsTid;

	@Expose
	@SerializedName("KokkensNavn")
	@DatabaseField(columnName = KOKKENSNAVN_FIELD_NAME)
	public String kokkensNavn;

	@Expose
	@SerializedName("KokkensRaad")
	@DatabaseField(columnName = KOKKENSRAAD_FIELD_NAME)
	public String kokkensRaad;

	@Expose
	@SerializedName("CentralLabsRaad")
	@DatabaseField(columnName = CENTRALLABSRAAD_FIELD_NAME)
	public String centralLabsRaad;

	@Expose
	@SerializedName("WebstedId")
	@DatabaseField(columnName = WEBSTEDID_FIELD_NAME)
	public int webstedId;

	@Expose
	@SerializedName("LandId")
	@DatabaseField(columnName = LANDID_FIELD_NAME)
	public int landId;

	/**
	 * LONG_STRING stores tekst as a long text column rather than a length-limited string.
	 */
	@Expose
	@SerializedName("Tekst")
	@DatabaseField(columnName = TEKST_FIELD_NAME, dataType = DataType.LONG_STRING)
	public String tekst;

	/**
	 * The three _gson_ arrays exist only for JSON input. persisted = false keeps them out of the
	 * table, so they are not set on an Opskrift loaded from the database.
	 */
	@Expose
	@SerializedName("Billeder")
	@DatabaseField(persisted = false)
	public Billed[] _gson_billeder;

	@Expose
	@SerializedName("Kategorier")
	@DatabaseField(persisted = false)
	public Kategori[] _gson_kategorier;

	@Expose
	@SerializedName("DelOpskrifter")
	@DatabaseField(persisted = false)
	public DelOpskrift[] _gson_delOpskrifter;

	/* OBJECT PROPERTIES */
	@DatabaseField(columnName = SEARCHSTRING_FIELD_NAME)
	public String _searchString;

	/**
	 * eager = true makes ORMLite load each of these collections when the Opskrift itself is read.
	 */
	@ForeignCollectionField(eager = true)
	public ForeignCollection<Billed> billeder;

	@ForeignCollectionField(eager = true)
	public ForeignCollection<KUKPairToOpskriftMap> kategoriAndUnderkategoriPairMap;

	@ForeignCollectionField(eager = true)
	public ForeignCollection<DelOpskriftToOpskriftMap> delOpskrifterToOpskrifterMap;

	/* DATABASE SAVING PROPERTIES */
	@DatabaseField(persisted = false)
	public KUKPairToOpskriftMap[] _gson_kategoriAndUnderkategoriPairMap;

	@DatabaseField(persisted = false)
	public DelOpskriftToOpskriftMap[] _gson_delOpskrifterToOpskrifterMap;

	public Opskrift() {
	}

	/**
	 * This is used to populate the objects extra data (objects in lists etc)
	 */
	@Override
	public void preProcessBeforePersisting() {
		// Generate the 1-N mapping objects to be persisted to the database
		List<KUKPairToOpskriftMap> kskList = new ArrayList<KUKPairToOpskriftMap>();
		// A null Kategori array, a null Kategori, or a Kategori without Underkategori adds no
		// pair, so the result may be an empty array but is never null. Each Underkategori yields
		// one pair: two Kategori with 3 and 1 Underkategori give 4 mappings.
		if (_gson_kategorier != null) {
			for (Kategori kat : _gson_kategorier) {
				if (kat != null && kat._gson_underKategorier != null) {
					for (Underkategori underKat : kat._gson_underKategorier) {
						kskList.add(new KUKPairToOpskriftMap(new KategoriAndUnderkategoriPair(kat, underKat)));
					}
				}
			}
		}
		_gson_kategoriAndUnderkategoriPairMap = new KUKPairToOpskriftMap[kskList.size()];
		_gson_kategoriAndUnderkategoriPairMap = kskList.toArray(_gson_kategoriAndUnderkategoriPairMap);

		// Generate the 1-N mapping objects to be persisted to the database
		List<DelOpskriftToOpskriftMap> dooMap = new ArrayList<DelOpskriftToOpskriftMap>(_gson_delOpskrifter.length);
		for (DelOpskrift delOps : _gson_delOpskrifter) {
			DelOpskriftToOpskriftMap delOps2OpsMap = new DelOpskriftToOpskriftMap();
			delOps2OpsMap.delOpskrift = delOps;
			// Pointing the mapping back at this Opskrift lets it carry both sides of the link when
			// it is saved.
			delOps2OpsMap.opskrift = this;
			dooMap.add(delOps2OpsMap);
		}
		_gson_delOpskrifterToOpskrifterMap = new DelOpskriftToOpskriftMap[dooMap.size()];
		_gson_delOpskrifterToOpskrifterMap = dooMap.toArray(_gson_delOpskrifterToOpskrifterMap);

		// Generate the searchString for full text search
		StringBuilder searchStringBuilder = new StringBuilder();
		// Example: navn Suppe with ingredients Løg and Gulerod gives "Suppe Løg Gulerod " with a
		// trailing space, since a space follows every word.
		searchStringBuilder.append(navn);
		searchStringBuilder.append(" ");

		for (DelOpskrift delOps : _gson_delOpskrifter) {
			for (Ingrediens ingr : delOps._gson_ingredienser) {
				searchStringBuilder.append(ingr.navn);
				searchStringBuilder.append(" ");
			}
		}
		_searchString = searchStringBuilder.toString();
	}

	/**
	 * Joins the tekst of every DelOpskrift with <br><br> between them and none after the last one.
	 * Parts A, B and C give A<br><br>B<br><br>C, and an empty collection gives an empty string.
	 */
	public static String getTilberedningString(ForeignCollection<DelOpskriftToOpskriftMap> delOpskrifter) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < delOpskrifter.size(); i++) {
			// ForeignCollection has no index access, so the collection is copied into an array to
			// reach element i.
			DelOpskriftToOpskriftMap[] delOpsArray = new DelOpskriftToOpskriftMap[delOpskrifter.size()];
			delOpsArray = delOpskrifter.toArray(delOpsArray);
			sb.append(delOpsArray[i].delOpskrift.tekst);
			if (i != (delOpskrifter.size() - 1)) {
				sb.append("<br><br>");
			}
		}
		return sb.toString();
	}

	/**
	 * Generates the ingredients list (for all dele)
	 */
	public static String makeIngredientsString(ForeignCollection<DelOpskriftToOpskriftMap> delOpskrifter) {
		// For each DelOpskrift it writes the navn in <b> tags and a <br>, then each
		// Ingrediens.toString() followed by <br>, then one more <br>. A part Dej with ingredients
		// x and y gives <b>Dej</b><br>x<br>y<br><br>.
		StringBuilder globalSb = new StringBuilder();
		// iterate the delOpskrifter
		for (DelOpskriftToOpskriftMap delOpsMap : delOpskrifter) {
			// extract the delOpskrift/ingrediens list
			globalSb.append("<b>" + delOpsMap.delOpskrift.navn + "</b>");
			globalSb.append("<br>");

			for (Ingrediens ing : delOpsMap.delOpskrift.ingredienser) {
				globalSb.append(ing.toString());
				globalSb.append("<br>");
			}
			globalSb.append("<br>");
		}
		return globalSb.toString();
	}

	/**
	 * Find the url of a specific type of billed
	 */
	public static String findBilledOfType(ForeignCollection<Billed> billeder, String billedType) {
		// Walks the images in collection order and stops at the first one whose isOfType matches
		// billedType, returning its billedURL. With no images the result is the empty string, and
		// if none matches, the URL of the last image visited is returned.
		CloseableIterator<Billed> billederIt = billeder.closeableIterator();
		String billedURL = "";
		try {
			while (billederIt.hasNext()) {
				Billed billed = billederIt.next();
				billedURL = billed.billedURL;
				if (billed.isOfType(billedType)) {
					break;
				}
			}
			billederIt.close();
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		return billedURL;
	}

	/**
	 * Transforms the offline energy information of an opskrift, to a string for displaying (for example when the detailed view is shown)
	 */
	public static String getEnergyInformationTitleString(EnergiFordeling energiFordeling) {
		// Prepending an empty string turns energiKJ into its String form. energiFordeling must not
		// be null.
		return "" + energiFordeling.energiKJ;
	}

	/**
	 * Transforms the offline energy information of an opskrift, to a string array for displaying (for example when the detailed view is shown)
	 */
	public static String[] getEnergyInformationStringSummary(EnergiFordeling energiFordeling) {
		// The six entries are, in order, protein gram and percent, kulhydrat gram and percent, and
		// fedt gram and percent, so a reader picks them out by position.
		String[] energyInformation = { "" + energiFordeling.proteinGram, "" + energiFordeling.proteinProcent, "" + energiFordeling.kulhydratGram,
				"" + energiFordeling.kulhydratProcent, "" + energiFordeling.fedtGram, "" + energiFordeling.fedtProcent };
		return energyInformation;
	}

	/**
	 * Refreshes the opskrift together with its delopskrift mappings, delopskrifter and their ingredienser
	 */
	public static Opskrift deepRefresh(Opskrift item) throws SQLException {
		// Takes the DatabaseHelper from the MyApplication instance, so the application must be
		// initialized before this is called.
		DatabaseHelper helper = MyApplication.getInstance().getDatabaseHelper();
		Dao<Opskrift, ?> daoOps = helper.getDao(Opskrift.class);

		// The Opskrift row is reloaded first. Then each mapping, its DelOpskrift and each of that
		// part's Ingrediens are refreshed in turn, and the same item is returned.
		daoOps.refresh(item);
		
		Dao<DelOpskriftToOpskriftMap, ?> daoDelOpsMap = helper.getDao(DelOpskriftToOpskriftMap.class);
		Dao<DelOpskrift, ?> daoDelOps = helper.getDao(DelOpskrift.class);
		Dao<Ingrediens, ?> daoIngrediens = helper.getDao(Ingrediens.class);
		for (DelOpskriftToOpskriftMap map : item.delOpskrifterToOpskrifterMap) {
			daoDelOpsMap.refresh(map);
			daoDelOps.refresh(map.delOpskrift);
			for (Ingrediens ingr : map.delOpskrift.ingredienser) {
				daoIngrediens.refresh(ingr);
			}
		}
		
		return item;
	}

}
