<?xml version="1.0" encoding="UTF-8"?>
<!-- Car search (CarsSight.FindFormXML): the columns searched and the cars found (a car is shown on the map with
	ID_RETURN=4&ID_CAR), the filter inputs (WHERE, tail lengths, status, state, visible cars) and the control codes
	1 (search), 6 (visible cars on/off) and 9 (close). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="Default.xsl"/>

	<xsl:template match="*" mode="body">
		<xsl:if test="row">
			<table border="1">
				<tr><xsl:for-each select="row[1]/*"><th><xsl:value-of select="name()"/></th></xsl:for-each><th/></tr>
				<xsl:for-each select="row">
					<tr><xsl:for-each select="*"><td><xsl:value-of select="."/></td></xsl:for-each>
						<td><a href="{/*/url}?REQUEST={/*/request}&amp;ID_RETURN=4&amp;ID_CAR={id}">Kaardil</a></td></tr>
				</xsl:for-each>
			</table>
		</xsl:if>
		<form method="post" action="{url}">
			<input type="hidden" name="REQUEST" value="{request}"/>
			<xsl:for-each select="field">
				<label><xsl:value-of select="name"/> <input type="text" name="{name}" value="{value}"/></label><br/>
			</xsl:for-each>
			<label>WHERE <input type="text" name="WHERE"/></label><br/>
			<label>tail <input type="text" name="ID_TAIL" value="{tail}"/></label><br/>
			<label>tail_s <input type="text" name="ID_TAIL_S" value="{tail_s}"/></label><br/>
			<label>status <input type="text" name="ID_STATUS" value="{status}"/></label><br/>
			<label>state <select name="state"><option value="0"/>
				<xsl:for-each select="state/option"><option value="{@value}"><xsl:if test="@selected"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="."/></option></xsl:for-each>
			</select></label><br/>
			<xsl:for-each select="vcars/option | nvcars/option">
				<label><input type="checkbox" name="ID_VCAR" value="{@value}"><xsl:if test="parent::vcars"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input><xsl:value-of select="."/></label>
			</xsl:for-each>
			<button type="submit" name="ID_RETURN" value="1">Otsi</button>
			<button type="submit" name="ID_RETURN" value="6">N&#228;htavad</button>
			<button type="submit" name="ID_RETURN" value="9">Sulge</button>
		</form>
	</xsl:template>
</xsl:stylesheet>
