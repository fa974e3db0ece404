<?xml version="1.0" encoding="UTF-8"?>
<!-- The live list of cars (CarsStore.FormXML): a table sorted by the column "order" (RETURN=50+n sorts by column n,
	RETURN=9 closes). CarsReport and ControlsForm show the same list. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="Default.xsl"/>

	<xsl:template match="*" mode="body">
		<xsl:variable name="order" select="order + 1"/>
		<table border="1" id="cars">
			<tr><xsl:for-each select="cars/car[1]/*">
				<th><a href="{/*/url}?REQUEST={/*/request}&amp;RETURN={49 + position()}"><xsl:value-of select="name()"/></a></th>
			</xsl:for-each></tr>
			<xsl:for-each select="cars/car">
				<xsl:sort select="*[position() = $order]"/>
				<tr><xsl:for-each select="*"><td><xsl:value-of select="."/></td></xsl:for-each></tr>
			</xsl:for-each>
		</table>
		<a href="{url}?REQUEST={request}&amp;RETURN=9">Sulge</a>
	</xsl:template>
</xsl:stylesheet>
