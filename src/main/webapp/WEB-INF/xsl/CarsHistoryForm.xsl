<?xml version="1.0" encoding="UTF-8"?>
<!-- History: car (none = all cars), period and report; call_form names the report to open. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="Default.xsl"/>

	<xsl:template match="*" mode="body">
		<xsl:if test="call_form"><p><a id="call_form" href="{url}?REQUEST={call_form}"><xsl:value-of select="call_form"/></a></p></xsl:if>
		<form method="post" action="{url}">
			<input type="hidden" name="REQUEST" value="CarsHistoryForm"/>
			<select name="ID_CAR"><option value="0">K&#245;ik autod</option>
				<xsl:for-each select="car/option"><option value="{@value}"><xsl:if test="@selected"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="."/></option></xsl:for-each>
			</select>
			<input type="text" name="ID_S_TIME" value="{s_time}"/> - <input type="text" name="ID_E_TIME" value="{e_time}"/>
			<select name="ID_MENU">
				<xsl:variable name="m" select="menu"/>
				<xsl:for-each select="document('')/*/xsl:variable[@name='menus']/m">
					<option value="{@v}"><xsl:if test="@v = $m"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="."/></option>
				</xsl:for-each>
			</select>
			<button type="submit" name="ID_RETURN" value="1">OK</button>
			<button type="submit" name="ID_RETURN" value="9">Sulge</button>
		</form>
	</xsl:template>

	<xsl:variable name="menus"><m v="0">Kaardil</m><m v="1">Teekonnad</m><m v="2">P&#228;evade kaupa</m><m v="3">S&#252;ndmused</m><m v="4">Olulised s&#252;ndmused</m><m v="6">GPS punktid</m></xsl:variable>
</xsl:stylesheet>
