<?xml version="1.0" encoding="UTF-8"?>
<!-- Mobile start page (CarsSight.MainMobXML): the address to look for (ADDRESS). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="Default.xsl"/>

	<xsl:template name="form">
		<form method="post" action="{url}">
			<input type="hidden" name="REQUEST" value="MainMob"/>
			<label>Aadress <input type="text" name="ADDRESS" value="{address}"/></label>
			<button type="submit">Otsi</button>
		</form>
	</xsl:template>
</xsl:stylesheet>
