package DalraNix;

/**
 * Writes EDI X12 data as JSON.
 */
class EdiX12Writer extends EdiBuilder implements JsonEventHandler {
/**
 * These three structure tags keep their names; setTagPrefix changes only the meta, type, desc,
 * value, name and delimiters tags.
 */
public String transactionSetsTag = "transactionsets";
public String functionalGroupsTag = "functionalgroups";
public String segmentsTag = "segments";
public String metaTag = "meta";
public String typeTag = "type";
public String descTag = "desc";
public String valueTag = "value";
public String nameTag = "name";
public String delimitersTag = "delimiters";
/**
 * Sets the prefix of the meta tag names. Only the first character of the prefix is used.
 * @param prefix The tag prefix.
 */
public void setTagPrefix(String prefix) {
// A null prefix throws. An empty prefix gives the plain names, and a longer one is cut to its
// first character, so "@x" gives "@meta".
if (prefix.length() > 1)
{
prefix = prefix.substring(0, 1);
}
metaTag     = prefix+"meta";
typeTag     = prefix+"type";
descTag     = prefix+"desc";
valueTag    = prefix+"value";
nameTag     = prefix+"name";
delimitersTag = prefix+"delimiters";
}
/**
 * Builds an instance of EdiX12Writer.
 */
public EdiX12Writer()
{
// structureNames is set before the reset. resetState(false) leaves compact false, and the next
// lines then set it back to true.
initTags();
resetState(false);
finished = false;
compact = true;
omitEmpty = false;
rootNode = new ParseNode();
rootNode.init(rootNode, this);
// currentNode starts at the root; startElement and endElement move it down and up as JSON events
// arrive.
currentNode = rootNode;
}
/**
 * Resets the state of the builder.
 * @param compact True to generate a compact encoding.
 */
public void resetState(boolean compact) {
super.initialize();
// clear() sets compact back to true, so the argument has to be applied after it.
clear();
// The delegate is dropped, and delegated calls do nothing until createDelegate runs again.
delegate = null;
this.compact = compact;
strictMode = true;
omitEmpty = false;
}
/**
 * Sets whether the writer encodes compact output.
 * @param value The compact flag passed to new X12 builders.
 */
public void setCompact(boolean value) {
compact = value;
}
/**
 * Sets the strict mode passed to new X12 builders.
 * @param value The strict mode flag.
 */
public void setStrictMode(boolean value) {
strictMode = value;
}
/**
 * Sets whether white space is trimmed from values.
 * @param value True to trim white space from the values.
 */
@Override
public void setTrimWhitespace(boolean value) {
// The setting is passed on only when it changes. A delegate created later gets it only for type
// codes 0 and 1.
if(value != isTrimWhitespace())
{
super.setTrimWhitespace(value);
if (delegate != null)
{
delegate.setTrimWhitespace(value);
}
}
}
/**
 * Sets whether empty items are omitted from output.
 * @param value True to omit empty items.
 */
public void setOmitEmpty(boolean value) {
omitEmpty = value;
}
/**
 * Sets whether schema descriptions are written and code values are looked up.
 * @param value True to write descriptions.
 */
public void setIncludeValues(boolean value) {
includeValues = value;
}
/**
 * Returns true once a tag prefix has been read from parsed data.
 */
public boolean isFinished() {
return finished;
}
/**
 * Sets the nesting depth of an X12 tree delegate.
 * @param depth The new nesting depth.
 */
public void setDepth(int depth) {
// Only a delegate that reports type 1 is cast to X12TreeBuilder; in every other case the depth is
// ignored.
if(delegate != null && delegate.getType() == 1) {
((X12TreeBuilder)delegate).setDepth(depth);
}
}
/**
 * Gets the nesting depth of an X12 tree delegate, or 1 without one.
 */
public int getDepth() {
if(delegate != null && delegate.getType() == 1) {
return ((X12TreeBuilder)delegate).getDepth();
}
else {
return 1;
}
}
/**
 * The type of data.
 */
@Override
public int getType() {
return 6;
}
/**
 * Clears all delimiters.
 */
@Override
public void applyDelimiters(EdiDelimiters options) {
// Each delimiter is set to the zero character, so this writer applies none.
options.setRecordDelimiter('\0');
options.setGroupDelimiter('\0');
options.setSegmentTerminator('\0');
options.setCompositeDelimiter('\0');
options.setFieldDelimiter('\0');
}
/**
 * Returns the value of the first field in the specified node.
 * @param node A segment node.
 */
@Override
public String getFirstField(EdiNode node) {
if(delegate != null) {
return delegate.getFirstField(node);
}
return "";
}
/**
 * Returns the value of the second field in the specified node.
 * @param node A segment node.
 */
@Override
public String getSecondField(EdiNode node) {
if(delegate != null) {
return delegate.getSecondField(node);
}
return "";
}
/**
 * Returns the value of the third field in the specified node.
 * @param node A segment node.
 */
@Override
public String getThirdField(EdiNode node) {
if(delegate != null) {
return delegate.getThirdField(node);
}
return "";
}
/**
 * Returns the value of the fourth field in the specified node.
 * @param node A segment node.
 */
@Override
public String getFourthField(EdiNode node) {
if(delegate != null) {
return delegate.getFourthField(node);
}
return "";
}
/**
 * Returns the parser specification of the delegate, if any.
 */
@Override
public String getParserSpec() {
if(delegate != null) {
return delegate.getParserSpec();
}
return super.getParserSpec();
}
/**
 * Sets the parser specification on the delegate and on this builder.
 */
@Override
protected void setParserSpec(String value) {
if(delegate != null) {
delegate.setParserSpec(value);
}
super.setParserSpec(value);
}
/**
 * Returns an edi tag matching the specified name.
 * @param name A tag name.
 */
@Override
public EdiTag findTag(String name) {
if(delegate != null) {
return delegate.findTag(name);
}
return null;
}
/**
 * Converts the value of a node for transmission.
 * @param node The node to use.
 */
@Override
public String convertForTransmission(EdiNode node) {
if(delegate != null) {
return delegate.convertForTransmission(node);
}
return super.convertForTransmission(node);
}
/**
 * Returns true if the current builder is of the tokenizer type.
 */
@Override
public boolean isTokenizer() {
return delegate != null?delegate.isTokenizer():super.isTokenizer();
}
/**
 * Returns the delegate of this object.
 */
@Override
public EdiBuilder getDelegate() {
return delegate;
}
/**
 * Additional work to perform after each node is added to the root.
 * @param segment A segment.
 */
@Override
public void afterNodeAdded(EdiNode segment) {
if (delegate != null)
{
delegate.afterNodeAdded(segment);
}
}
/**
 * Parses a string into a node that is returned.  Returns null when no node was completed.
 * @param context A parsing context.
 * @param data The data to parse.
 */
@Override
public EdiNode parse(ParseContext context, String data) throws CodecException {
// The context is ignored and no error array is requested.
return parseString(data, null);
}
/**
 * Returns the field separator to use while parsing an EDI qualifier.
 */
@Override
public String getQualifierSeparator() {
return "";
}
/**
 * Initializes the transaction set.
 * @param node An interchange, group, or transaction set.
 */
@Override
public void beginTransactionSet(EdiNode node) {
if (delegate != null)
{
delegate.beginTransactionSet(node);
}
// The delegate runs first, and this writer's handler is assigned last.
node.setHandler(getTransactionSetHandler());
}
/**
 * Prepares an interchange, group, or transaction set before it is processed.
 * @param node A node.
 */
@Override
public void prepareNode(EdiNode node) {
if (delegate != null)
{
delegate.prepareNode(node);
}

node.setHandler(getNodeHandler());
}
/**
 * Adds a segment to the specified transaction set.
 * @param eh The translation handler.
 * @param data A data to handle.
 * @param node An interchange, group, or transaction set.
 */
@Override
public void addSegment(TranslationHandler eh, String data, EdiNode node) {
if (delegate != null)
{
delegate.addSegment(eh, data, node);
}
node.setHandler(getSegmentHandler());
}
@Override
public void appendSegment(EdiNode node) {
}
/**
 * Copies fields from a field collection node to another.
 * @param source A source field collection node.
 * @param target The target node.
 * @param index A field index.
 */
@Override
public void copyFields(EdiNode source, EdiNode target, int index) {
if (delegate != null)
{
delegate.copyFields(source, target, index);
}
target.setHandler(getFieldHandler());
}
/**
 * Copies repeated fields from a field collection node to another.
 * @param source A source field collection node.
 * @param target The target node.
 * @param index A field index.
 */
@Override
public void copyRepeatedFields(EdiNode source, EdiNode target, int index) {
if (delegate != null)
{
delegate.copyRepeatedFields(source, target, index);
}
target.setHandler(getRepeatHandler());
}
/**
 * Copies composite fields from a field collection node to another.
 * @param eh The translation handler.
 * @param source A source field collection node.
 * @param target The target node.
 * @param index A field index.
 */
@Override
public void copyCompositeFields(TranslationHandler eh, EdiNode source, EdiNode target, int index) {
if (delegate != null)
{
delegate.copyCompositeFields(eh, source, target, index);
}
target.setHandler(getCompositeHandler());
}
/**
 * Clears collections and resets properties to initial values.
 */
@Override
public void clear() {
super.clear();
finished = false;
compact = true;
strictMode = true;
omitEmpty = false;
firstGroup = true;
firstTransactionSet = true;
firstSegment = true;
includeValues = true;
// Each clear creates a new JSON parser, so any parse state from earlier input is lost. The parser
// reports its events back to this writer.
parser = new JsonParser(this, new Object());
parser.setStrictSyntax(true);
parser.setAllowComments(false);
}
/**
 * Creates the delegate builder for the specified type code.
 * @param encoding The type code of the delegate.
 */
public void createDelegate(int encoding) {
// Type codes map as follows: 0 X12Builder, 7 IdocBuilder, 1 X12TreeBuilder, 3 JsonBuilder, 4
// JsonTreeBuilder, 5 CsvBuilder. Any other code leaves no delegate.
if (encoding == 0)
{
// compact and strictMode are copied when the delegate is created, so later setter calls do not
// reach this delegate.
delegate = new X12Builder(compact);
delegate.setTrimWhitespace(isTrimWhitespace());
X12Builder dx12 = (X12Builder)delegate;
dx12.setAutoFormat(false);
dx12.setStrictMode(strictMode);
}
else if (encoding == 7)
{
delegate = new IdocBuilder();
}
else if (encoding == 1)
{
delegate = new X12TreeBuilder();

delegate.setTrimWhitespace(isTrimWhitespace());
}
else if (encoding == 3)
{
delegate = new JsonBuilder();
}
else if (encoding == 4)
{
delegate = new JsonTreeBuilder();
}
else if (encoding == 5)
{
delegate = new CsvBuilder();
}
else
{
delegate = null;
}
}
/**
 * Feeds JSON text to the parser, which builds nodes through the element callbacks. If errors is
 * given, errors[0] gets the last error reported, or null when none was. A completed node is
 * returned once and then cleared.
 */
public EdiNode parseString(String data, String[] errors) {
EdiNode result = null;
lastError = null;
parser.parse(data);
if (errors != null && errors.length > 0) {
errors[0] = lastError;
}
if (currentNode.result != null)
{
result = currentNode.result;
currentNode.result = null;
}
return result;
}
/**
 * Writes one node as a JSON fragment and appends it to sb. Flags carry the open arrays across
 * calls: firstGroup stays set until the functional groups array opens, firstTransactionSet until
 * the group's transaction sets array opens, and firstSegment until the current segments array opens.
 */
public void writeElement(EdiNode node, boolean indexed, boolean fullQualify, StringBuilder sb, JsonDocument builder) {
String nodeName = node.getName();
EdiTag tag = node.getTag();
if (!isInterchangeEnd(nodeName) && !isGroupEnd(nodeName)) {
if(isTransactionSetEnd(nodeName))
{
// Transaction set end
firstSegment = true;
if (!inComposite)
{
builder.endArray();
}
builder.endObject();
sb.append(builder.flush(true));
return;
}
// Only segments get a description
boolean segment = false;
if (isInterchangeStart(nodeName))
{
// Interchange
inComposite = false;
builder.startDocument();
builder.startObject();
builder.writeName(metaTag);
builder.startObject();
builder.writeProperty(typeTag, nodeName, 2);
writeDelimiters(builder);
}
else if (isGroupStart(nodeName))
{
// Functional group
if (!firstSegment) {
// A segments array left open by earlier segments is closed before the group starts.
builder.endArray();
}
firstTransactionSet = true;
// The functional groups array opens only once per interchange.
if (firstGroup)
{
builder.writeName(functionalGroupsTag);
builder.startArray();
}
firstGroup = false;
builder.startObject();
builder.writeName(metaTag);
builder.startObject();
builder.writeProperty(typeTag, nodeName, 2);
}
else if (isTransactionSetStart(nodeName))
{
// Transaction set
firstSegment = true;
// The transaction sets array opens only for the first set after a group start.
if (firstTransactionSet)
{
builder.writeName(transactionSetsTag);
builder.startArray();
}
firstTransactionSet = false;
builder.startObject();
builder.writeName(metaTag);
builder.startObject();
builder.writeProperty(typeTag, nodeName, 2);
}
else if (!isDelegateStructureEnd(nodeName))
{
// Segment
if (firstSegment)
{
// The first segment after a structure start opens the segments array.
builder.writeName(segmentsTag);
builder.startArray();
}
firstSegment = false;
segment = true;
builder.startObject();
builder.writeProperty(typeTag, "Segment", 2);
builder.writeProperty(nameTag, nodeName, 2);
}
else
{
// This branch is reached for names the delegate reports as a structure end but this writer does
// not. Setting inComposite stops later ends from closing an array.
inComposite = true;
builder.endArray();
builder.writeName(nodeName);
builder.startObject();
builder.writeProperty(typeTag, "Segment", 2);
segment = true;
}
// Descriptions are written only for segments, and only when includeValues is set.
if (tag != null) {
if (segment)
{
if (includeValues)
{
writeDescription(tag.getDescription(), sb, builder);
}
}
}
String[] oldName = new String[1];
// Indexed output walks every field slot, including unused ones; otherwise only the used fields are
// written.
int count = indexed ? node.getFieldCount() : node.getUsedFieldCount();
for (int i = 0; i < count; ++i) {
EdiField field = node.getField(i);
int repeatCount = indexed ? field.getRepeatCount() : field.getUsedRepeatCount();
if (field.isComposite()) {
// Several repeats go into one array under the field name, and the entries in it are unnamed.
if (repeatCount > 1) {
// Composite repeats
field.setOmitEmpty(omitEmpty);
builder.writeName(TextUtil.nullToEmpty(field.getName()));
builder.startArray();
for (int j = 0; j < repeatCount; ++j) {
writeComposite(sb, field, j, oldName, indexed, fullQualify, true, builder);
}
builder.endArray();
}
else {
// Single
writeComposite(sb, field, -1, oldName, indexed, fullQualify, false, builder);
}
}
else {
if (repeatCount > 1) {
// Field repeats
field.setOmitEmpty(omitEmpty);
builder.writeName(TextUtil.nullToEmpty(field.getName()));
builder.startArray();
for (int j = 0; j < repeatCount; ++j) {
writeSimple(sb, field, j, oldName, fullQualify, true, builder);
}
builder.endArray();
}
else {
// Single
writeSimple(sb, field, -1, oldName, fullQualify, false, builder);
}
}
}
builder.endObject();

sb.append(builder.flush(true));
return;
}
// A group end closes the open array and the group object. The next segment then opens a new
// segments array.
if(isGroupEnd(nodeName))
{
// Group end
if (!inComposite)
{
builder.endArray();
}
builder.endObject();

firstSegment = true;
}
if(isInterchangeEnd(nodeName))
{
// Interchange end
if (!inComposite)
{
builder.endArray();
}
builder.endObject();

// These flags are reset so the next interchange opens its arrays again.
firstGroup = true;
firstTransactionSet = true;
firstSegment = true;
}
sb.append(builder.flush(true));
}
/**
 * Always false without a delegate.
 */
private boolean isDelegateStructureEnd(String nodeName)
{
boolean result = false;
if(delegate != null)
{
if(delegate.isInterchangeEnd(nodeName) || delegate.isGroupEnd(nodeName) || delegate.isTransactionSetEnd(nodeName))
{
result = true;
}
}
return result;
}
private void writeDescription(String value, StringBuilder sb, JsonDocument builder) {
if(value != null && value.length() > 0) {
builder.writeProperty(descTag, value, 2);
}
}
/**
 * oldName holds the previous field name within one segment. indexed and fullQualify are the
 * flags that writeElement was given.
 */
private void writeComposite(StringBuilder sb, EdiField field, int index, String[] oldName, boolean indexed, boolean fullQualify, boolean noName, JsonDocument builder) {
SchemaNode schema = field.getSchema();
StringBuilder value = null;
Object dataValue = null;
field.setOmitEmpty(omitEmpty);
String name = TextUtil.nullToEmpty(field.getName());
if (!noName)
{
builder.writeName(name);
}
builder.startObject();
builder.writeProperty(typeTag, "Composite", 2);
// A field with the same name as the field before it gets "repeat": "false", but only when it is a
// single or the first repeat.
if (!(TextUtil.areEqual(oldName[0], name))) {
oldName[0] = name;
}
else if(index == -1 || index == 0) {
builder.writeProperty("repeat", "false", 2);
}
if (schema != null && includeValues) {
writeDescription(schema.getDescription(), sb, builder);
}
// An index of -1 means a single occurrence, so no repeat is selected.
if(index != -1) {
field.selectRepeat(index);
}
// Start component
int count = indexed ? field.getComponentCount() : field.getUsedComponentCount();
for (int i2 = 0; i2 < count; ++i2) {
EdiComponent component = field.getComponent(i2);
component.setOmitEmpty(omitEmpty);
String componentName = TextUtil.nullToEmpty(component.getName());
if(!(componentName.length() > 0)) {
// An unnamed component takes the parent name and its 1-based position, so the third component of
// "C001" becomes "C001.3".
componentName = name + "." + (1 + i2);
}
SchemaNode componentSchema = component.getSchema();
boolean composite = (componentSchema != null && componentSchema.isComposite());
builder.writeName(componentName);
builder.startObject();
if (componentSchema != null && includeValues) {
writeDescription(componentSchema.getDescription(), sb, builder);
}
if(composite) {
builder.writeProperty(typeTag, "Composite", 2);
}
if (!composite) {
value = new StringBuilder();
value.append(component.getValue());
if (componentSchema != null && (includeValues || fullQualify)) {
// The value is written only once: here when the code lookup finds an entry, otherwise at the end
// of the component.
if(!TextUtil.isNullOrEmpty(((SchemaElement)componentSchema).lookupCode(component.getValue()))) {
builder.writeProperty(valueTag, value.toString(), 2);
value = null;
}
}
}
else
{
int subCount = indexed ? component.getComponentCount() : component.getUsedComponentCount();
for (int i3 = 0; i3 < subCount; ++i3) {
EdiComponent subComponent = component.getComponent(i3);
subComponent.setOmitEmpty(omitEmpty);
String name2 = TextUtil.nullToEmpty(subComponent.getName());
if(!(name2.length() > 0)) {
name2 = componentName + "." + (1 + i3);
}
SchemaElement subSchema = (SchemaElement)subComponent.getSchema();
builder.writeName(name2);
builder.startObject();
if (subSchema != null && includeValues) {
writeDescription(subSchema.getDescription(), sb, builder);
}
StringBuilder value2 = new StringBuilder();
value2.append(subComponent.getValue());
if (subSchema != null && (includeValues || fullQualify)) {
if(!TextUtil.isNullOrEmpty(subSchema.lookupCode(subComponent.getValue()))) {
builder.writeProperty(valueTag, value2.toString(), 2);
value2 = null;
}
}
if (value2 != null) {
builder.writeProperty(valueTag, value2.toString(), 2);
}
builder.endObject();
}
}
// Writes value
if (value != null) {
builder.writeProperty(valueTag, value.toString(), 2);
value = null;
}
builder.endObject();
}
// End component
builder.endObject();
}
private void writeSimple(StringBuilder sb, EdiField field, int index, String[] oldName, boolean fullQualify, boolean noName, JsonDocument builder) {
if(index != -1) {
field.selectRepeat(index);
}
SchemaElement schema = (SchemaElement)field.getSchema();
field.setOmitEmpty(omitEmpty);
String name = TextUtil.nullToEmpty(field.getName());
if (!noName)
{
builder.writeName(name);
}
builder.startObject();
if (!(name.equals(oldName[0]))) {
oldName[0] = name;
}
else if(index == -1 || index == 0) {
builder.writeProperty("repeat", "false", 2);
}
if (schema != null && includeValues) {
writeDescription(schema.getDescription(), sb, builder);
}
StringBuilder value = new StringBuilder();
value.append(field.getValue());
// An empty value becomes JSON null only for a nullable element with a minimum length above zero;
// in every other case it is an empty string.
if(!(value.length() > 0)) {
if (schema != null && schema.isNullable() && schema.getMinLength() > 0) {
builder.writeProperty(valueTag, null, 5);
}
else {
builder.writeProperty(valueTag, "", 2);
}
builder.endObject();
}
else {
if (schema != null && (includeValues || fullQualify)) {
if(!schema.isComposite() && !(TextUtil.isNullOrEmpty(schema.lookupCode(field.getValue())))) {
builder.writeProperty(valueTag, value.toString(), 2);
value = null;
}
}
if (value != null) {
builder.writeProperty(valueTag, value.toString(), 2);
}
builder.endObject();
}
}
/**
 * A delegate is required whenever delimiters are set, because its type is read. The order is
 * segment terminator, record delimiter, '.', field delimiter, composite delimiter, then the group
 * delimiter if it is non-zero. For delegate types 0 and 7 the field delimiter is a space, and so
 * is a zero composite delimiter. With '~', '\r', '*', ':' and no group delimiter the result is
 * "~\r.*:".
 */
private void writeDelimiters(JsonDocument builder) {
EdiDelimiters options = getDelimiters();
if (options != null && !options.isEmpty())
{
char groupDelimiter;
char recordDelimiter;
char fieldDelimiter = ' ';
char compositeDelimiter;
char segmentTerminator;
if (delegate.getType() != 0 && delegate.getType() != 7)
{
fieldDelimiter = options.getFieldDelimiter();
}
compositeDelimiter = options.getCompositeDelimiter();
if (compositeDelimiter == 0) {
compositeDelimiter = (char)0x20;
}
segmentTerminator = options.getSegmentTerminator();
recordDelimiter = options.getRecordDelimiter();
groupDelimiter = options.getGroupDelimiter();
String text = "";
text += segmentTerminator;
text += recordDelimiter;
text += '.';
text += fieldDelimiter;
text += compositeDelimiter;
if (groupDelimiter != 0) {
text += groupDelimiter;
}
builder.writeProperty(delimitersTag, text, 2);
}
}
    private boolean finished;
    private boolean compact;
    private boolean omitEmpty;
    private EdiBuilder delegate;
    private boolean strictMode;
/**
 * Starts an element.
 */
@Override
public void startElement(String name) {
currentNode = currentNode.startChild(name);
}
/**
 * Sets the value of the current element.
 */
@Override
public void endElementValue(String value) {
// A literal "null" value is stored as an empty string.
if (value.equals("null"))
{
currentNode.text = "";
}
else
{
currentNode.text = value;
}
}
/**
 * Ends an element.
 */
@Override
public void endElement(String nodeName) {
// A tag prefix found on the parent node is applied once, marks the writer finished, and is then
// cleared.
currentNode = currentNode.endChild();
if(currentNode.tagPrefix != null)
{
setTagPrefix(currentNode.tagPrefix);
finished = true;
currentNode.tagPrefix = null;
}
}
private String lastError = "";
@Override
public void reportError(int level, String value) {
// Only the last error is kept, and the level is ignored.
lastError = value;
}
private JsonParser parser;
private boolean firstGroup = true;
private boolean firstTransactionSet = true;
private boolean firstSegment = true;
private boolean includeValues = true;
private boolean inComposite;
private void initTags() {
// The start names come first, then the matching end names with a leading "/".
structureNames = new String[] {"Interchange", "FunctionalGroup", "TransactionSet", "/TransactionSet", "/FunctionalGroup",
"/Interchange"};
}
@Override
public void ignoreText(String text) {
}
@Override
public void flushPending() {
}
private ParseNode rootNode;
private ParseNode currentNode;
@Override
public void resetAll() {
clear();
}
}
