package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * {@link JoinTableDataSource} defines join information between two tables.
 * <p>
 * {@link JoinTableDataSource} contains information about two tables - left and right. Join is performed based on
 * equality of the values of the key fields from either of the tables.
 */
public class JoinTableDataSource extends DataSource
{

  /**
   * Type of table join to perform.
   */
  public enum JoinType
  {
    /**
     * The join of table1 to table2 will output all of the features in table1 regardless if a matching entry could be
     * found in table2.
     */
    LeftOuter("esriLeftOuterJoin"),
    /**
     * The join of table1 to table2 will only output features from table1 that have a matching join identifier in
     * table2.
     */
    LeftInner("esriLeftInnerJoin");

    /**
     * The string that toJson writes, for example "esriLeftOuterJoin" for LeftOuter.
     */
    private String value;

    private JoinType(String value) {
      this.value = value;
    }

    public String getValue()
    {
      return value;
    }
  }; 

  private LayerSource leftTableSource;

  private LayerSource rightTableSource;

  private String leftTableKey;

  private String rightTableKey;

  private JoinType joinType;

  /**
   * Creates new object of {@link JoinTableDataSource} class with empty parameters. You need to set properties using
   * setParameter methods after creation.
   */
  public JoinTableDataSource()
  {
    // The type is fixed at construction, and toJson writes it as "type".
    setType(DataSourceType.joinTable);
  }

  /**
   * Gets the left table source parameter of the object.
   *
   * @return LayerSource left table source
   */
  public LayerSource getLeftTableSource()
  {
    return leftTableSource;
  }

  /**
   * Sets the left table source parameter of the object.
   *
   * @param leftTableSource
   */
  public void setLeftTableSource(LayerSource leftTableSource)
  {
    this.leftTableSource = leftTableSource;
  }

  /**
   * Gets the right table source parameter of the object.
   *
   * @return LayerSource right table source
   */
  public LayerSource getRightTableSource()
  {
    return rightTableSource;
  }

  /**
   * Sets the right table source parameter of the object.
   *
   * @param rightTableSource
   */
  public void setRightTableSource(LayerSource rightTableSource)
  {
    this.rightTableSource = rightTableSource;
  }

  /**
   * Gets the left table key parameter of the object.
   *
   * @return left table key
   */
  public String getLeftTableKey()
  {
    return leftTableKey;
  }

  /**
   * Sets the left table key parameter of the object. The left table key is an attribute that is used to join the tables.
   * The join is performed based on equality of values of this attribute with values of right table key.
   *
   * @param leftTableKey
   */
  public void setLeftTableKey(String leftTableKey)
  {
    this.leftTableKey = leftTableKey;
  }

  /**
   * Gets the right table key parameter of the object.
   *
   * @return rightTableKey
   */
  public String getRightTableKey()
  {
    return rightTableKey;
  }

  /**
   * Sets the right table key parameter of the object. The right table key is an attribute in the join table that is used to
   * join the tables. The join is performed based on equality of values of this attribute with values of left table
   * key.
   *
   * @param rightTableKey
   */
  public void setRightTableKey(String rightTableKey)
  {
    this.rightTableKey = rightTableKey;
  }

  /**
   * Gets the type of join performed parameter of the object.
   *
   * @return JoinType
   */
  public JoinType getJoinType()
  {
    return joinType;
  }

  /**
   * Sets the type of join performed parameter of the object.
   *
   * @param joinType
   * @see JoinType
   */
  public void setJoinType(JoinType joinType)
  {
    this.joinType = joinType;
  }

  /*
   * (non-Javadoc)
   * @see com.esri.core.map.DataSource#toJson()
   */
  @Override
  public String toJson() throws Exception
  {
    // Precondition: leftTableSource, rightTableSource and joinType must be set, or a
    // NullPointerException is thrown. The keys may be null.
    StringWriter writer = new StringWriter();
    JsonGenerator jg = JsonUtils.createGenerator(writer);

    jg.writeStartObject();

    jg.writeFieldName("type");
    jg.writeString(this.getType().toString());

    jg.writeFieldName("leftTableSource");
    // Inserted raw, so each source's toJson must return one complete JSON value.
    jg.writeRawValue(this.leftTableSource.toJson());

    jg.writeFieldName("rightTableSource");
    jg.writeRawValue(this.rightTableSource.toJson());

    jg.writeStringField("leftTableKey", leftTableKey);

    jg.writeStringField("rightTableKey", rightTableKey);

    // Writes the service value, not the enum name.
    jg.writeStringField("joinType", joinType.getValue());

    jg.writeEndObject();
    // Closing flushes the generator into the writer before it is read.
    jg.close();
    return writer.toString();
  }

  @Override
  public String toString()
  {
    // Prints the enum name of joinType, not the value that toJson writes.
    return "JoinTableDataSource [" + super.toString()+
        ",leftTableSource=" + leftTableSource +
        ", rightTableSource=" + rightTableSource +
        ", leftTableKey=" + leftTableKey +
        ", rightTableKey=" + rightTableKey +
        ", joinType=" + joinType +
        "]";
  }
}
