/*
 * Evaluates FILESIZE by turning its argument into a file path and returning that file's length in
 * bytes, typed as BIGINT.
 */
package DalraNix;

import java.io.File;
import java.sql.Types;

public class FileSizeFunction extends ScalarFunction {
public FileSizeFunction()
{
super("FILESIZE", Types.BIGINT, 1, 1);
}
@Override
public Object evaluate(EvaluationContext context, Object[] arguments) throws Exception {
checkArguments(arguments);
String uri = ValueConverter.asString(arguments[0], null);
if (StringUtil.isNullOrEmpty(uri))
{
throw Errors.create("Function", "The URI is invalid '{0}'.", new Object[] {""});
}
uri = StringUtil.toFilePath(uri);
File file;
try
{
file = new File(uri);
}
catch (Exception ex)
{
throw Errors.create("Function", "The URI is invalid '{0}'.", new Object[] { uri });
}
// Missing paths and directories fail with the same invalid-URI error as an empty argument.
if (file.exists() && file.isFile())
{
return file.length();
}
throw Errors.create("Function", "The URI is invalid '{0}'.", new Object[] { uri });
}

}
