<?xml version="1.0" encoding="UTF-8"?>
<!-- Main page: the application's views. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="Default.xsl"/>

	<xsl:template match="*" mode="body">
		<xsl:call-template name="data"/>
		<ul id="menu">
			<li><a href="{url}?REQUEST=MainMap&amp;WIDTH=800&amp;HEIGHT=600">Kaart</a></li>
			<li><a href="{url}?REQUEST=MapButtonsForm">Nupud</a></li>
			<li><a href="{url}?REQUEST=CarsForm">Autod</a></li>
			<li><a href="{url}?REQUEST=FindForm">Otsing</a></li>
			<li><a href="{url}?REQUEST=CarsHistoryForm">Ajalugu</a></li>
			<li><a href="{url}?REQUEST=OptionsForm">Seaded</a></li>
			<li><a href="{url}?REQUEST=MapInput&amp;ShowMapZoom=10000">Välju</a></li>
		</ul>
	</xsl:template>
</xsl:stylesheet>
